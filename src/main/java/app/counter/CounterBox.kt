/*
 * Holds a shared AtomicInteger, so several owners count through one reference.
 */
package app.counter

import java.util.concurrent.atomic.AtomicInteger

class CounterBox(val count: AtomicInteger)
