/*
 * Serializable chat message record; when omitted, the id defaults to a fresh random UUID string
 * and the creation time to the current clock.
 */
package `fun`.obdano.hanako.chat

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: ChatMessageRole,
    val content: String,
    val imageBase64List: List<String> = emptyList(),
    val toolCallId: String? = null,
    val toolName: String? = null,
    val toolCalls: List<ToolCallInfo>? = null,
    val createdAtMillis: Long = System.currentTimeMillis()
)
