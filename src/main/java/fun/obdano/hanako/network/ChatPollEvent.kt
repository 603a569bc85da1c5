/*
 * Poll results: either a batch of new messages or one recalled message id.
 */
package `fun`.obdano.hanako.network

sealed class ChatPollEvent {
    data class NewMessages(val messages: List<ChatMessageItem>) : ChatPollEvent()
    data class MessageRecalled(val messageId: String) : ChatPollEvent()
}
