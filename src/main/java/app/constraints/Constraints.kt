/*
 * Values a constraint flow sends: ConstraintsMet, or ConstraintsUnmet carrying the controller's
 * reason.
 */
package app.constraints

object ConstraintsMet

data class ConstraintsUnmet(val reason: Int)

object NetworkConstraintTags {
  const val TAG = "NetworkConstraint"
}
