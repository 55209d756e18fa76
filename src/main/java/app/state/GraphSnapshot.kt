/*
 * Snapshot of graph state with an optional feature querier, which may be null.
 */
package app.state

import app.camera.FeatureCombinationQuerier

class GraphSnapshot(val featureQuery: FeatureCombinationQuerier?)
