/*
 * Consumes LLM stream events by adding text deltas to a shared builder and tool calls to a shared
 * list, both passed in by the caller, who reads them once collection ends.
 */
package `fun`.obdano.hanako.chat

import android.util.Log

import `fun`.obdano.hanako.network.LlmEvent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject

internal class ChatViewModelStreamCollector(
    private val responseBuilder: StringBuilder,
    private val viewModel: ChatViewModel,
    private val collectedToolCalls: MutableList<Triple<String, String, JsonObject>>,
) : FlowCollector<LlmEvent> {

    override suspend fun emit(value: LlmEvent) {
        when (value) {
            is LlmEvent.TextDelta -> {
                responseBuilder.append(value.text)
                // Publishes the whole text built so far rather than only the delta, so each update
                // holds the full reply up to that point.
                viewModel._streamingText.value = responseBuilder.toString()
            }
            is LlmEvent.ToolCall -> {
                collectedToolCalls.add(Triple(value.name, value.id, value.arguments))
                Log.d("ChatViewModel", "收到工具调用: ${value.name} id=${value.id} args=${value.arguments}")
            }
            is LlmEvent.Done -> { /* 流结束，无需处理 */ }
        }
    }
}
