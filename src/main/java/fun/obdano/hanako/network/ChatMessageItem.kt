/*
 * Holds one chat message decoded with kotlinx.serialization; every property has a default, so JSON
 * that lacks a key still decodes.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * senderNickname, senderAvatar and content carry no SerialName, so their JSON keys are the
 * property names as written.
 */
@Serializable
data class ChatMessageItem(
    val id: String = "",
    @SerialName("room_id") val roomId: String = "",
    @SerialName("sender_id") val senderId: String = "",
    val senderNickname: String = "",
    val senderAvatar: String = "",
    val content: String = "",
    val type: String = "text",
    @SerialName("reply_to_id") val replyToId: String? = null,
    @SerialName("is_recalled") val isRecalled: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
)
