/*
 * Regenerates one conversation's summary from its current messages and stores it through the
 * repository; a missing id skips the work, and any exception is only logged.
 */
package `fun`.obdano.hanako.chat

import android.util.Log

/**
 * 更新对话总结的辅助扩展函数
 */
internal suspend fun ChatViewModel.refreshConversationSummary(activeConversationId: String) {
    try {
        val updatedConv = chatState.value.conversations.find { it.id == activeConversationId }
        if (updatedConv != null) {
            val summary = generateSummary(updatedConv.messages)
            repository.updateConversationSummary(activeConversationId, summary)
        }
    } catch (e: Exception) {
        Log.e("ChatViewModel", "生成对话总结失败", e)
    }
}
