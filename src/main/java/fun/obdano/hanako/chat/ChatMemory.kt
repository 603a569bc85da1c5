/*
 * A serializable key-value memory entry, optionally tied to a conversation, with a generated id
 * and creation timestamp.
 */
package `fun`.obdano.hanako.chat

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each new instance, or decoded one missing these fields, gets a fresh random UUID and the current
 * time.
 */
@Serializable
data class ChatMemory(
    val id: String = UUID.randomUUID().toString(),
    val key: String,
    val value: String,
    val conversationId: String? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
)
