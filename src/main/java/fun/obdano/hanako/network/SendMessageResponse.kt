/*
 * Holds the server's reply to a sent chat message; every field has a default, so a missing key
 * does not fail decoding.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(
    val id: String = "",
    val roomId: String = "",
    val senderId: String = "",
    val senderNickname: String = "",
    val senderAvatar: String = "",
    val content: String = "",
    val type: String = "text",
    val replyToId: String? = null,
    val createdAt: String = ""
)
