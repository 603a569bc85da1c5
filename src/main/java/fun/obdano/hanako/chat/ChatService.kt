/*
 * Sends a chat history to a backend proxy and returns the model's reply, either as a stream of
 * LlmEvent values or as one string. Both paths follow the same steps. They check the token, upload
 * the images from user messages, serialize the messages and tools, and then call BackendChatApi.
 * In streaming, each SSE message goes through parseBackendSseEvent according to the provider kind.
 * A map shared for the whole stream collects tool-call argument fragments, and the tool calls
 * themselves are held back until the stream ends. The companion builds the lines shown to the user
 * for tool calls.
 */
package `fun`.obdano.hanako.chat

import android.util.Log

import `fun`.obdano.hanako.HanakoApplication
import `fun`.obdano.hanako.data.ModelProviderConfig
import `fun`.obdano.hanako.data.ProviderKind
import `fun`.obdano.hanako.debug.AppDebugLogStore
import `fun`.obdano.hanako.network.BackendChatApi
import `fun`.obdano.hanako.network.ImageUploadApi
import `fun`.obdano.hanako.network.LlmEvent
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.network.ToolDef
import `fun`.obdano.hanako.network.ToolRegistry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Each call to stream or callLlm builds its own API objects from clientProvider, and the Json
 * instance (unknown keys ignored) is used for both encoding and parsing.
 */
class ChatService(
    private val clientProvider: NetworkClientProvider = NetworkClientProvider,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    // Log tag for the image-upload warning and the debug-store entries; the parse and stream-error
    // logs use a separate literal tag.
    private val tag = "HanakoChatService"

    // Maps each message, in order, to one OpenAI-style object whose role string is chosen by
    // ChatMessageRole. Images are not written here; stream and callLlm pass them separately as
    // uploaded URLs.
    internal fun buildMessagesJson(messages: List<ChatMessage>): String {
        val array = buildJsonArray {
            messages.forEach { message ->
                when (message.role) {
                    ChatMessageRole.USER -> add(buildJsonObject {
                        put("role", "user")
                        put("content", message.content)
                    })
                    ChatMessageRole.ASSISTANT -> add(buildJsonObject {
                        put("role", "assistant")
                        put("content", message.content)
                        // The tool_calls key is left out entirely when the list is null or empty,
                        // so plain assistant turns carry only role and content.
                        if (!message.toolCalls.isNullOrEmpty()) {
                            put("tool_calls", buildJsonArray {
                                message.toolCalls.forEach { call ->
                                    add(buildJsonObject {
                                        put("id", call.id)
                                        put("type", "function")
                                        put("function", buildJsonObject {
                                            put("name", call.name)
                                            // Arguments are written as a JSON-encoded string, not
                                            // a nested object, so {"q":"x"} becomes the string
                                            // value "{\"q\":\"x\"}".
                                            put("arguments", Json.encodeToString(JsonObject.serializer(), call.arguments))
                                        })
                                    })
                                }
                            })
                        }
                    })
                    ChatMessageRole.SYSTEM -> add(buildJsonObject {
                        put("role", "system")
                        put("content", message.content)
                    })
                    ChatMessageRole.TOOL_RESULT -> add(buildJsonObject {
                        put("role", "tool")
                        // A tool result without a call id is still sent, just without the
                        // tool_call_id key.
                        message.toolCallId?.let { put("tool_call_id", it) }
                        put("content", message.content)
                    })
                }
            }
        }
        return json.encodeToString(JsonArray.serializer(), array)
    }

    // The provider kind picks the tool schema layout, so the same ToolDef list yields different
    // JSON for each backend format.
    internal fun buildToolsJson(tools: List<ToolDef>, kind: ProviderKind): String {
        return ToolRegistry.formatForProvider(tools, kind).toString()
    }

    // Uploads run one after another, and only for USER messages, keeping message and image order.
    // A failed upload is logged and skipped, so three images with one failure give a list of two
    // URLs and no error.
    internal suspend fun uploadMessageImages(
        messages: List<ChatMessage>,
        uploadApi: ImageUploadApi,
        token: String
    ): List<String> {
        val imageUrls = mutableListOf<String>()
        val context = HanakoApplication.context
        messages.forEach { message ->
            if (message.role == ChatMessageRole.USER && message.imageBase64List.isNotEmpty()) {
                message.imageBase64List.forEach { base64 ->
                    val result = uploadApi.uploadBase64Image(token, base64, context)
                    result.getOrNull()?.let {
                        imageUrls.add(it)
                    }
                    result.exceptionOrNull()?.let {
                        Log.w(tag, "Image upload failed: ${it.message}")
                    }
                }
            }
        }
        return imageUrls
    }

    suspend fun stream(
        provider: ModelProviderConfig,
        model: String,
        systemPrompt: String,
        messages: List<ChatMessage>,
        trustAllHttpsCertificates: Boolean = false,
        tools: List<ToolDef>? = null,
        token: String? = null
    ): Flow<LlmEvent> = callbackFlow {
        // A null token is treated like a blank one.
        val actualToken = token ?: ""

        // Without a token the collector first gets Done and then the flow fails with an
        // IllegalStateException; no request is made. awaitClose returns at once because the
        // channel is already closed.
        if (actualToken.isBlank()) {
            trySend(LlmEvent.Done)
            close(IllegalStateException("未登录，请先登录"))
            awaitClose { }
            return@callbackFlow
        }

        // Both APIs get a client built with the same certificate-trust flag.
        val backendApi = BackendChatApi(client = clientProvider.client(trustAllHttpsCertificates), json = json)
        val uploadApi = ImageUploadApi(client = clientProvider.client(trustAllHttpsCertificates))
        // Image uploads must finish before the chat request starts, because their URLs are part of
        // that request.
        val imageUrls = uploadMessageImages(messages, uploadApi, actualToken)
        val messagesJson = buildMessagesJson(messages)
        val toolsJson = tools?.let { buildToolsJson(it, provider.kind) }

        AppDebugLogStore.i(tag, "stream via backend proxy kind=${provider.kind} model=$model messagesSize=${messages.size} imageUrls=${imageUrls.size}")

        // Tool calls are held until the stream ends, so the argument pieces streamed after a
        // call's first fragment (kept in toolArgs by call id) are in place when it is sent.
        val toolCalls = mutableListOf<LlmEvent.ToolCall>()
        // mutableMapOf keeps insertion order, which parseBackendSseEvent relies on when it appends
        // a nameless fragment to values.lastOrNull(), the call started most recently.
        val toolArgs = mutableMapOf<String, StringBuilder>()

        val eventSource = backendApi.streamChat(
            token = actualToken,
            providerId = provider.id,
            model = model,
            messagesJson = messagesJson,
            systemPrompt = systemPrompt,
            imageUrls = imageUrls,
            toolsJson = toolsJson,
            onEvent = { type, data ->
                try {
                    // An SSE payload that is not a JSON object, or that the parser rejects, is
                    // logged and dropped, and the stream goes on with the next message.
                    val eventJson = json.parseToJsonElement(data).jsonObject
                    val event = parseBackendSseEvent(provider, type, eventJson, json, toolArgs)
                    // A full buffer makes the stream's thread wait for the collector, so no event is lost.
                    if (event is LlmEvent.ToolCall) toolCalls.add(event) else event?.let { trySendBlocking(it) }
                } catch (e: Exception) {
                    Log.w("ChatService", "SSE事件解析失败: ${e.message}")
                }
            },
            onDone = {
                toolCalls.forEach { call ->
                    val args = toolArgs[call.callId]?.toString().orEmpty()
                    // Arguments that are not a whole JSON object keep what the call's first fragment gave.
                    trySendBlocking(call.copy(arguments = runCatching { json.parseToJsonElement(args).jsonObject }.getOrDefault(call.arguments)))
                }
                trySendBlocking(LlmEvent.Done)
                close()
            },
            onError = { throwable ->
                Log.e("ChatService", "Stream error: ${throwable.message}", throwable)
                close(throwable)
            }
        )

        // Runs when the flow is closed or its collector stops, so an abandoned collection also
        // cancels the HTTP event source.
        awaitClose { eventSource.cancel() }
    }

    // Does the same preparation as stream, but on the IO dispatcher and as a single request. A
    // missing token throws here instead of being reported through a flow.
    suspend fun callLlm(
        provider: ModelProviderConfig,
        model: String,
        systemPrompt: String,
        messages: List<ChatMessage>,
        trustAllHttpsCertificates: Boolean = false,
        tools: List<ToolDef>? = null,
        token: String? = null
    ): String = withContext(Dispatchers.IO) {
        val actualToken = token ?: ""

        if (actualToken.isBlank()) {
            throw IllegalStateException("未登录，请先登录")
        }

        val backendApi = BackendChatApi(client = clientProvider.client(trustAllHttpsCertificates), json = json)
        val uploadApi = ImageUploadApi(client = clientProvider.client(trustAllHttpsCertificates))
        val imageUrls = uploadMessageImages(messages, uploadApi, actualToken)
        val messagesJson = buildMessagesJson(messages)
        val toolsJson = tools?.let { buildToolsJson(it, provider.kind) }

        AppDebugLogStore.i(tag, "callLlm via backend proxy kind=${provider.kind} model=$model")

        // getOrThrow rethrows the failure held in the Result, so errors reach the caller as
        // exceptions.
        backendApi.chatCompletion(
            token = actualToken,
            providerId = provider.id,
            model = model,
            messagesJson = messagesJson,
            systemPrompt = systemPrompt,
            imageUrls = imageUrls,
            toolsJson = toolsJson
        ).getOrThrow()
    }

    // Returns at most one event per SSE message. A null result means nothing the UI should see,
    // not an error. Streamed tool-call arguments are gathered in toolArgs under the call's id.
    internal fun parseBackendSseEvent(
        provider: ModelProviderConfig,
        type: String?,
        eventJson: JsonObject,
        json: Json,
        toolArgs: MutableMap<String, StringBuilder>
    ): LlmEvent? {
        // The event type is used only by the Responses and Anthropic branches; the other two look
        // only at the payload.
        return when (provider.kind) {
            ProviderKind.OPENAI_COMPATIBLE -> {
                // Only the first choice is read; any further choices are ignored.
                val choice = (eventJson["choices"] as? JsonArray)?.firstOrNull()?.jsonObject
                // A chunk without a delta, such as a final usage-only chunk, yields nothing.
                val delta = choice?.get("delta")?.jsonObject ?: return null
                val contentText = delta["content"]?.jsonPrimitive?.contentOrNull
                val reasoningText = delta["reasoning_content"]?.jsonPrimitive?.contentOrNull
                // Empty content falls back to the reasoning text; a space or line break is text
                val content = contentText?.takeIf { it.isNotEmpty() } ?: reasoningText
                // For example, content "" with reasoning_content "think" gives TextDelta("think");
                // when both are null or empty, the chunk is checked for tool calls.
                if (!content.isNullOrEmpty()) {
                    LlmEvent.TextDelta(content)
                } else {
                    val toolCalls = delta["tool_calls"]?.jsonArray
                    // Only the first tool call that carries a function name is emitted. Streamed
                    // fragments with arguments but no name give null and add their arguments to
                    // the call named last.
                    toolCalls?.firstNotNullOfOrNull { call ->
                        val callObj = call.jsonObject
                        val function = callObj["function"]?.jsonObject ?: return@firstNotNullOfOrNull null
                        val name = function["name"]?.jsonPrimitive?.contentOrNull
                        val args = function["arguments"]?.jsonPrimitive?.contentOrNull
                        if (name != null) {
                            // A missing id is replaced by one made from the current time in
                            // milliseconds.
                            val callId = callObj["id"]?.jsonPrimitive?.contentOrNull ?: "call_${System.currentTimeMillis()}"
                            // The buffer for this id starts over from the first fragment,
                            // replacing anything stored under the same id before.
                            toolArgs[callId] = StringBuilder(args.orEmpty())
                            LlmEvent.ToolCall(
                                callId = callId,
                                name = name,
                                arguments = try {
                                    // A first fragment like {"ci does not parse and gives an empty
                                    // object. The full text is parsed again from toolArgs when the
                                    // stream ends.
                                    if (args.isNullOrBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(args).jsonObject
                                } catch (_: Exception) {
                                    JsonObject(emptyMap())
                                }
                            )
                        } else {
                            // For example, fragments "ty\":" and "\"Oslo\"}" after a first
                            // fragment {"ci build {"city":"Oslo"} in that call's buffer.
                            args?.let { toolArgs.values.lastOrNull()?.append(it) }
                            null
                        }
                    }
                }
            }
            // Tool calls come only from response.completed, with their arguments already complete,
            // so toolArgs is not used. At the end of the stream the lookup finds no buffer, ""
            // fails to parse, and the call keeps the arguments parsed here.
            ProviderKind.OPENAI_RESPONSES -> {
                // Text comes from output_text.delta events. An empty delta is dropped.
                if (type == "response.output_text.delta") {
                    eventJson["delta"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { LlmEvent.TextDelta(it) }
                } else if (type == "response.completed") {
                    val output = eventJson["response"]?.jsonObject?.get("output")?.jsonArray
                    output?.firstNotNullOfOrNull { item ->
                        val outObj = item.jsonObject
                        if (outObj["type"]?.jsonPrimitive?.contentOrNull == "function_call") {
                            // The call id is the output item's own id field.
                            val callId = outObj["id"]?.jsonPrimitive?.contentOrNull ?: "call_${System.currentTimeMillis()}"
                            val name = outObj["name"]?.jsonPrimitive?.contentOrNull
                            val args = outObj["arguments"]?.jsonPrimitive?.contentOrNull ?: ""
                            if (name != null) LlmEvent.ToolCall(
                                callId = callId,
                                name = name,
                                arguments = try { json.parseToJsonElement(args.ifBlank { "{}" }).jsonObject } catch (_: Exception) { JsonObject(emptyMap()) }
                            ) else null
                        } else null
                    }
                } else null
            }
            // A tool_use block is opened by content_block_start with empty arguments and an empty
            // buffer. Its content_block_delta pieces then fill that buffer, and it is parsed when
            // the stream ends.
            ProviderKind.ANTHROPIC -> {
                if (type == "content_block_delta") {
                    val deltaObj = eventJson["delta"]?.jsonObject ?: return null
                    // An empty text_delta yields null, so no empty TextDelta is ever sent.
                    if (deltaObj["type"]?.jsonPrimitive?.contentOrNull == "text_delta") {
                        val text = deltaObj["text"]?.jsonPrimitive?.contentOrNull ?: ""
                        text.takeIf { it.isNotEmpty() }?.let { LlmEvent.TextDelta(it) }
                    } else {
                        // input_json_delta: a piece of the arguments of the tool_use block started last
                        deltaObj["partial_json"]?.jsonPrimitive?.contentOrNull?.let { toolArgs.values.lastOrNull()?.append(it) }
                        // Fragments only update the buffer; the call itself was already queued
                        // when its block started.
                        null
                    }
                } else if (type == "content_block_start") {
                    // Starts of other block types, such as text, yield nothing.
                    val contentBlock = eventJson["content_block"]?.jsonObject
                    if (contentBlock?.get("type")?.jsonPrimitive?.contentOrNull == "tool_use") {
                        val name = contentBlock["name"]?.jsonPrimitive?.contentOrNull
                        val callId = contentBlock["id"]?.jsonPrimitive?.contentOrNull ?: "call_${System.currentTimeMillis()}"
                        // The arguments follow in input_json_delta pieces
                        if (name != null) LlmEvent.ToolCall(
                            callId = callId,
                            name = name,
                            arguments = JsonObject(emptyMap())
                        ).also { toolArgs[callId] = StringBuilder() } else null
                    } else null
                } else null
            }
            // Each chunk is handled on its own, and any function-call arguments arrive as a
            // finished object, so toolArgs is never touched here.
            ProviderKind.GOOGLE -> {
                val candidate = eventJson["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
                val parts = candidate?.get("content")?.jsonObject?.get("parts")?.jsonArray
                    ?: return null
                var deltaText = ""
                // A function call in any part takes precedence over the collected text
                for (part in parts) {
                    val partObj = part.jsonObject
                    // Text parts are joined in order, so parts "Hel" and "lo" give
                    // TextDelta("Hello").
                    partObj["text"]?.jsonPrimitive?.contentOrNull?.let { deltaText += it }
                    val functionCall = partObj["functionCall"]?.jsonObject
                    if (functionCall != null) {
                        val name = functionCall["name"]?.jsonPrimitive?.contentOrNull
                        val args = functionCall["args"]?.jsonObject ?: JsonObject(emptyMap())
                        // Returning here discards text gathered from earlier parts of the same
                        // chunk. The id comes from the clock because this payload has no call id
                        // to use.
                        if (name != null) return LlmEvent.ToolCall(
                            callId = "call_google_${System.currentTimeMillis()}",
                            name = name,
                            arguments = args
                        )
                    }
                }
                if (deltaText.isNotEmpty()) {
                    LlmEvent.TextDelta(deltaText)
                } else null
            }
        }
    }

    // The two overloads are told apart by their arguments; the result line keeps only the first
    // 200 characters of the tool's output.
    companion object {
        /** Line shown while a tool call is running. */
        fun formatToolCallDisplay(toolCall: ToolCallInfo): String = "🔧 正在调用工具: ${toolCall.name}"

        /** Line shown, and logged under the reply, once a tool has answered. */
        fun formatToolCallDisplay(toolName: String, result: String): String =
            "🔧 $toolName: ${result.take(200)}"
    }
}
