/*
 * Holds one outgoing message for a room, serializable by kotlinx.serialization.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

/**
 * When decoded input omits type or replyToId, they become "text" and null.
 */
@Serializable
data class SendMessageRequest(
    val roomId: String,
    val content: String,
    val type: String = "text",
    val replyToId: String? = null
)
