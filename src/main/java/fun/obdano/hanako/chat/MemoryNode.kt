/*
 * Holds one remembered fact with its category, an optional source conversation and message range,
 * a confidence value and three epoch-millisecond timestamps.
 */
package `fun`.obdano.hanako.chat

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated per instance, so a node built or decoded without them gets a fresh random
 * UUID and the current time.
 */
@Serializable
data class MemoryNode(
    val id: String = UUID.randomUUID().toString(),
    val content: String,                         // 简洁事实表述
    val type: MemoryNodeType,
    val sourceConversationId: String? = null,
    val sourceMessageRange: String? = null,
    val confidence: Float = 1.0f,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val updatedAtMillis: Long = System.currentTimeMillis(),
    val lastAccessedMillis: Long = System.currentTimeMillis()
)
