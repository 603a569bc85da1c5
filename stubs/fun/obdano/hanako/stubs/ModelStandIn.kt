/*
 * complete and streamFrames share one answer queue through next(), so whichever request comes
 * first takes the queued answer.
 */
package `fun`.obdano.hanako.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stand-in for the AI model behind the backend's /api/app/chat/stream and /api/app/chat/completions: it answers in
 * the OpenAI-compatible stream format (SSE `data:` chunks with choices[0].delta.content, one word or run of
 * whitespace each, or delta.tool_calls, the call's name first and its arguments in later pieces, then `[DONE]`)
 * with the last user message echoed, or with the reply or tool call queued beforehand ([Backend.queueReply],
 * [Backend.queueToolCall]), one queued answer per request. A request that offers no tools gets no tool call: a
 * queued one is used up and the message echoed.
 */
internal object ModelStandIn {
    const val PROVIDER_ID = "hanako"

    private class Answer(val text: String? = null, val toolName: String? = null, val toolArgs: String = "{}")

    private val queue = ArrayDeque<Answer>()
    private var calls = 0

    @Synchronized fun queueReply(text: String) = queue.addLast(Answer(text = text))

    @Synchronized fun queueToolCall(name: String, argumentsJson: String) = queue.addLast(Answer(toolName = name, toolArgs = argumentsJson))

    @Synchronized fun reset() { queue.clear(); calls = 0 }

    /** The queued answer, else the echo of the last user message (with a note of the images it got). */
    @Synchronized
    private fun next(messages: JsonArray, images: Int, tools: Boolean): Answer = queue.removeFirstOrNull()?.takeIf { tools || it.text != null } ?: Answer(text = run {
        val last = messages.lastOrNull { it.jsonObject["role"]?.jsonPrimitive?.contentOrNull == "user" }
        val text = last?.jsonObject?.get("content")?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }.orEmpty()
        if (images > 0) "$text\n[收到 $images 张图片]".trim() else text.ifBlank { "……" }
    })

    fun complete(messages: JsonArray, images: Int, tools: Boolean): String = next(messages, images, tools).let { a ->
        a.text ?: buildJsonObject { put("name", a.toolName); put("arguments", a.toolArgs) }.toString()
    }

    fun streamFrames(model: String, messages: JsonArray, images: Int, tools: Boolean): List<String> {
        val a = next(messages, images, tools)
        val id = "chatcmpl-${synchronized(this) { ++calls }}"
        fun chunk(delta: JsonObject, finish: String? = null) = buildJsonObject {
            // OpenAI's chunk objects also carry a created timestamp; these have none.
            put("id", id); put("object", "chat.completion.chunk"); put("model", model)
            put("choices", buildJsonArray {
                add(buildJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finish) })
            })
        }.toString()
        val frames = mutableListOf<String>()
        if (a.text != null) {
            // Every content chunk repeats role, which OpenAI's stream sends only in the first
            // delta.
            Regex("\\S+|\\s+").findAll(a.text).forEach { piece ->
                frames += chunk(buildJsonObject { put("role", "assistant"); put("content", piece.value) })
            }
            frames += chunk(JsonObject(emptyMap()), "stop")
        } else {
            frames += chunk(buildJsonObject {
                put("role", "assistant")
                put("tool_calls", buildJsonArray {
                    add(buildJsonObject {
                        put("index", 0); put("id", "call_${id.substringAfter('-')}"); put("type", "function")
                        put("function", buildJsonObject { put("name", a.toolName); put("arguments", "") })
                    })
                })
            })
            a.toolArgs.chunked(8).forEach { piece ->
                frames += chunk(buildJsonObject {
                    put("tool_calls", buildJsonArray {
                        add(buildJsonObject { put("index", 0); put("function", buildJsonObject { put("arguments", piece) }) })
                    })
                })
            }
            frames += chunk(JsonObject(emptyMap()), "tool_calls")
        }
        return frames + "[DONE]"
    }
}
