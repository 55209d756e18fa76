/*
 * Holds a graph's current snapshot in an AtomicReference, a session whose closed flag is guarded
 * by its lock, a query result status, and a readable name for an image format, with unlisted
 * formats shown as UNKNOWN plus their number.
 */
package app.graph

import android.graphics.ImageFormat
import app.state.GraphSnapshot
import java.util.concurrent.atomic.AtomicReference

class Graph(val state: AtomicReference<GraphSnapshot>)

class GraphSession(val graph: Graph) {
  val lock = Any()
  var closed = false
}

class FeatureCombinationQueryResultCompat(val status: Int)

object StreamFormat {
  fun nameOf(format: Int): String =
    when (format) {
      ImageFormat.JPEG -> "JPEG"
      ImageFormat.YUV_420_888 -> "YUV_420_888"
      ImageFormat.PRIVATE -> "PRIVATE"
      ImageFormat.RAW_SENSOR -> "RAW_SENSOR"
      else -> "UNKNOWN($format)"
    }
}
