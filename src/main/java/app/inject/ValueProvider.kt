/*
 * A single-method supplier, so a lambda can hand out a value on each get call.
 */
package app.inject

fun interface ValueProvider<T> {
  fun get(): T
}
