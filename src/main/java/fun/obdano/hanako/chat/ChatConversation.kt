package `fun`.obdano.hanako.chat

import java.util.UUID
import kotlinx.serialization.Serializable

// 聊天会话
@Serializable
data class ChatConversation(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "新对话",
    val summary: String = "",
    val agentId: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val modelId: String? = null,
    val providerId: String? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val updatedAtMillis: Long = System.currentTimeMillis(),
)
