/*
 * Finds the conversation by id in the current chat state and passes its messages to LLM memory
 * generation; an unknown id does nothing, and any exception is only logged.
 */
package `fun`.obdano.hanako.chat

import android.util.Log

/**
 * 从对话内容自动生成记忆节点（使用LLM智能分析）
 */
internal suspend fun ChatViewModel.generateMemoryFromConversation(activeConversationId: String) {
    try {
        val updatedConv = chatState.value.conversations.find { it.id == activeConversationId }
        if (updatedConv != null) {
            autoGenerateMemoryFromLLM(updatedConv.messages, activeConversationId)
        }
    } catch (e: Exception) {
        Log.e("ChatViewModel", "自动记忆生成失败", e)
    }
}
