/*
 * Holds only the processor that queued requests are handed to.
 */
package app.queue

class PruningProcessingQueue(val processor: Any?)
