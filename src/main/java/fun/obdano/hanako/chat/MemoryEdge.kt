/*
 * Serializable record linking a source node id to a target node id under a relation label.
 */
package `fun`.obdano.hanako.chat

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Omitted id and timestamp default to a fresh random UUID and the current clock.
 */
@Serializable
data class MemoryEdge(
    val id: String = UUID.randomUUID().toString(),
    val sourceNodeId: String,
    val targetNodeId: String,
    val relation: String,
    val createdAtMillis: Long = System.currentTimeMillis()
)
