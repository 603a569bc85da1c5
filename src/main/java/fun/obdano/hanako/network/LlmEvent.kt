package `fun`.obdano.hanako.network

import kotlinx.serialization.json.JsonObject

/** 模型流式输出的事件。 */
sealed class LlmEvent {
    data class TextDelta(val text: String) : LlmEvent()

    data class ToolCall(val callId: String, val name: String, val arguments: JsonObject) : LlmEvent() {
        val id: String get() = callId
    }

    object Done : LlmEvent()
}
