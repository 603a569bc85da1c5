/*
 * Serializable set of the four roles a chat message can take.
 */
package `fun`.obdano.hanako.chat

import kotlinx.serialization.Serializable

@Serializable
enum class ChatMessageRole {
    USER,
    ASSISTANT,
    SYSTEM,
    TOOL_RESULT
}
