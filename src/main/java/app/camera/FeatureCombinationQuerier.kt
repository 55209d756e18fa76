/*
 * Declares the single-method interface that answers whether a SessionConfig is supported, as a
 * FeatureCombinationQueryResultCompat.
 */
package app.camera

import app.graph.FeatureCombinationQueryResultCompat
import app.integration.SessionConfig

/** The camera's answer on a stream combination, handed in by the caller. */
fun interface FeatureCombinationQuerier {
  fun query(config: SessionConfig): FeatureCombinationQueryResultCompat
}
