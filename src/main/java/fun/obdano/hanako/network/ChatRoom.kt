/*
 * Holds one chat room's data for JSON encoding and decoding with kotlinx.serialization, mapping
 * some snake_case keys onto Kotlin properties.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to it; memberCount, lastMessage and
 * lastMessageTime keep their camelCase names as keys.
 */
@Serializable
data class ChatRoom(
    val id: String = "",
    val name: String = "",
    val type: String = "group",
    val description: String? = null,
    @SerialName("creator_id") val creatorId: String = "",
    val memberCount: Int = 0,
    @SerialName("is_joined") val isJoined: Int = 0,
    @SerialName("message_interval") val messageInterval: Int = 0,
    val lastMessage: String? = null,
    val lastMessageTime: String? = null,
    @SerialName("created_at") val createdAt: String = ""
)
