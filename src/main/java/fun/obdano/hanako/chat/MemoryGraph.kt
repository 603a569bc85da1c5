/*
 * Serializable snapshot of memory nodes and edges, both empty by default.
 */
package `fun`.obdano.hanako.chat

import kotlinx.serialization.Serializable

@Serializable
data class MemoryGraph(
    val nodes: List<MemoryNode> = emptyList(),
    val edges: List<MemoryEdge> = emptyList()
)
