/*
 * Serializable chat persona; a new one gets a random UUID and the current time by default.
 */
package `fun`.obdano.hanako.chat

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ChatAgent(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val systemPrompt: String,
    val avatarEmoji: String = "🤖",
    val createdAtMillis: Long = System.currentTimeMillis()
)
