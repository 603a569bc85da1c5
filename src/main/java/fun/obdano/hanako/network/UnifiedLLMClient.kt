/*
 * Streams a model reply from a backend proxy as a Flow of LlmEvent values. A call first requires a
 * login token, then uploads each base64 image to get a URL, then opens an SSE stream that carries
 * the user prompt, system prompt, image URLs and tool definitions. Each SSE message is parsed by
 * provider kind into a text delta or a tool call. Text is emitted at once, while tool calls wait
 * until the stream ends and are then sent with their gathered arguments, followed by Done. The
 * toolArgs map is shared between the event callback, the parser and the end-of-stream step.
 */
package `fun`.obdano.hanako.network

import android.content.Context
import `fun`.obdano.hanako.HanakoApplication
import `fun`.obdano.hanako.data.ModelProviderConfig
import `fun`.obdano.hanako.data.ProviderKind
import `fun`.obdano.hanako.debug.AppDebugLogStore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 统一 LLM 流式客户端（通过后端代理）。
 *
 * 1. 同步将图片 base64 上传至后端获取 URL（每张最多尝试 3 次）
 * 2. 若某张图片全部失败，则不传该图片给大模型，继续仅传其余内容
 * 3. 所有请求通过后端 SSE 代理转发至所配置的模型服务商
 */
class UnifiedLLMClient(
    private val clientProvider: NetworkClientProvider = NetworkClientProvider,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    companion object {
        private const val TAG = "HanakoUnifiedLLM"
    }

    // Returns a callbackFlow, so nothing runs until it is collected. A normal run ends with
    // LlmEvent.Done. A missing token or a backend error instead closes the flow with that
    // exception.
    suspend fun stream(
        provider: ModelProviderConfig,
        model: String,
        systemPrompt: String,
        userPrompt: String,
        imagesBase64: List<String> = emptyList(),
        tools: List<ToolDef>? = null,
        firstDeltaTimeoutMillis: Long,
        trustAllHttpsCertificates: Boolean = false,
        token: String? = null,
    ): Flow<LlmEvent> = callbackFlow {
        AppDebugLogStore.i(TAG, "stream via backend proxy kind=${provider.kind} model=$model imageCount=${imagesBase64.size} hasTools=${tools != null}")

        // A null token becomes an empty string, so null and blank tokens fail the same way, before
        // any network call.
        val actualToken = token ?: ""
        if (actualToken.isBlank()) {
            close(IllegalStateException("未登录，请先登录"))
            // The channel is already closed, so awaitClose returns at once and the collector
            // receives the login error.
            awaitClose()
            return@callbackFlow
        }

        // The SSE client comes from getStreamClient and ignores trustAllHttpsCertificates, which
        // only reaches the upload client.
        val backendApi = BackendChatApi(client = clientProvider.getStreamClient(), json = json)
        val uploadApi = ImageUploadApi(client = clientProvider.client(trustAllHttpsCertificates))

        // Upload images synchronously with retry (max 3 attempts)
        val imageUrls = mutableListOf<String>()
        // Uploads run one image at a time and finish before the stream opens. With two images
        // where the first fails all three tries, imageUrls ends with one URL after about two
        // seconds of waiting.
        for (base64 in imagesBase64) {
            var uploadSuccess = false
            for (attempt in 1..3) {
                val uploadResult = uploadApi.uploadBase64Image(actualToken, base64, getAndroidContext())
                uploadResult.onSuccess { url ->
                    imageUrls.add(url)
                    uploadSuccess = true
                }
                uploadResult.onFailure { e ->
                    AppDebugLogStore.e(TAG, "Image upload attempt $attempt failed: ${e.message}")
                    // The wait comes only between tries, so three failures cost two one-second
                    // delays.
                    if (attempt < 3) delay(1000L)
                }
                // The break stops retries after the first success, so each image adds at most one
                // URL.
                if (uploadSuccess) break
            }
            // A failed image is simply left out, so imageUrls may be shorter than imagesBase64 and
            // holds only the successful uploads, in order.
            if (!uploadSuccess) {
                AppDebugLogStore.e(TAG, "Image upload failed after 3 attempts, proceeding without image")
            }
        }

        // The message list holds a single user message; the system prompt and image URLs travel as
        // separate request fields.
        val messages = buildJsonArray {
            add(buildJsonObject {
                put("role", JsonPrimitive("user"))
                put("content", JsonPrimitive(userPrompt))
            })
        }.let { json.encodeToString(JsonArray.serializer(), it) }

        // The tool schema is shaped for the provider kind. It stays null when no tools are given,
        // so the request carries no tools.
        val toolsJson = tools?.let { ToolRegistry.formatForProvider(it, provider.kind).toString() }

        // Tool calls are held until the stream ends, so the argument pieces streamed after a
        // call's first fragment (kept in toolArgs by call id) are in place when it is sent.
        val toolCalls = mutableListOf<LlmEvent.ToolCall>()
        // mutableMapOf keeps insertion order, which lets values.lastOrNull() find the most
        // recently started call.
        val toolArgs = mutableMapOf<String, StringBuilder>()

        val eventSource = backendApi.streamChat(
            token = actualToken,
            providerId = provider.id,
            model = model,
            messagesJson = messages,
            systemPrompt = systemPrompt,
            imageUrls = imageUrls,
            toolsJson = toolsJson,
            onEvent = { eventType, data ->
                try {
                    // Data that is not a JSON object throws and is logged below; the message is
                    // skipped and the stream goes on.
                    val root = json.parseToJsonElement(data).jsonObject
                    val parsed = parseBackendSseEvent(provider, eventType, root, json, toolArgs)
                    // Tool calls are not sent here; onDone sends them once their arguments are
                    // complete.
                    if (parsed is LlmEvent.ToolCall) {
                        toolCalls.add(parsed)
                    } else if (parsed != null) {
                        // A full buffer makes the stream's thread wait for the collector, so no
                        // event is lost.
                        trySendBlocking(parsed)
                    } else {
                        // Unparsed messages are only logged, cut to 200 characters, and nothing
                        // reaches the collector.
                        AppDebugLogStore.d(TAG, "SSE event not parsed: type=$eventType, keys=${root.keys}, data=${data.take(200)}")
                    }
                } catch (e: Exception) {
                    AppDebugLogStore.e(TAG, "SSE parse error: ${e.message}, data=${data.take(200)}")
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
            onError = { e ->
                close(e)
            },
        )
        // When the collector cancels or the channel closes, the SSE connection is cancelled too.
        awaitClose { eventSource.cancel() }
    }

    private fun getAndroidContext(): Context {
        return HanakoApplication.context
    }

    // Returns at most one event per SSE message. The `return` statements inside the lambdas leave
    // this whole function, so only the first tool call found in a message is returned.
    private fun parseBackendSseEvent(
        provider: ModelProviderConfig,
        eventType: String?,
        root: JsonObject,
        json: Json,
        // Streamed tool-call arguments, gathered under the call's id
        toolArgs: MutableMap<String, StringBuilder>,
    ): LlmEvent? = when (provider.kind) {
        // Only the first choice is read, and a choice with no delta yields null.
        ProviderKind.OPENAI_COMPATIBLE -> {
            (root["choices"] as? JsonArray)?.firstOrNull()?.jsonObject?.let { choice ->
                val delta = choice["delta"]?.jsonObject ?: return null
                // When content is missing or null, text is read instead; reasoning_content falls
                // back to reasoning in the same way.
                val contentText = delta["content"]?.jsonPrimitive?.contentOrNull
                    ?: delta["text"]?.jsonPrimitive?.contentOrNull
                val reasoningText = delta["reasoning_content"]?.jsonPrimitive?.contentOrNull
                    ?: delta["reasoning"]?.jsonPrimitive?.contentOrNull
                // Non-empty content wins over reasoning text (a space or line break is text). Tool
                // calls are only looked at when both are empty, so a chunk carrying text drops its
                // tool calls.
                val text = contentText?.takeIf { it.isNotEmpty() }
                    ?: reasoningText?.takeIf { it.isNotEmpty() }.orEmpty()
                if (text.isNotEmpty()) {
                    LlmEvent.TextDelta(text)
                } else {
                    // Check for tool calls
                    delta["tool_calls"]?.jsonArray?.forEach { tc ->
                        val tcObj = tc.jsonObject
                        // Entries without a function object are skipped.
                        val fn = tcObj["function"]?.jsonObject ?: return@forEach
                        val argsStr = fn["arguments"]?.jsonPrimitive?.contentOrNull
                        val name = fn["name"]?.jsonPrimitive?.contentOrNull
                        // For example, a first fragment with name "search" and arguments `{"q":`
                        // starts a builder, and a later nameless fragment adds `"x"}` to it.
                        if (name == null) {
                            // A fragment with no name carries more arguments of the call named last
                            argsStr?.let { toolArgs.values.lastOrNull()?.append(it) }
                            return@forEach
                        }
                        // Without an id, a timestamp-based id is made, and the arguments are
                        // stored under it.
                        val id = tcObj["id"]?.jsonPrimitive?.contentOrNull ?: "call_${System.currentTimeMillis()}"
                        // The builder starts with the first fragment and replaces any earlier
                        // builder under the same id.
                        toolArgs[id] = StringBuilder(argsStr.orEmpty())
                        // A partial first fragment usually fails to parse and gives an empty
                        // object. onDone later swaps in the full joined string.
                        val args = try {
                            if (argsStr.isNullOrBlank()) JsonObject(emptyMap())
                            else json.parseToJsonElement(argsStr).jsonObject
                        } catch (_: Exception) { JsonObject(emptyMap()) }
                        return LlmEvent.ToolCall(id, name, args)
                    }
                    // Null means no text and no named tool call was found in this chunk.
                    null
                }
            }
        }
        // Only output text deltas and the final response.completed message are read; every other
        // event type gives null.
        ProviderKind.OPENAI_RESPONSES -> {
            if (eventType == "response.output_text.delta") {
                val text = root["delta"]?.jsonPrimitive?.contentOrNull.orEmpty()
                if (text.isNotEmpty()) LlmEvent.TextDelta(text) else null
            } else if (eventType == "response.completed") {
                val response = root["response"]?.jsonObject
                val output = response?.get("output")?.jsonArray
                // These calls come with complete arguments and are not put in toolArgs. In onDone
                // the lookup finds nothing, the empty string fails to parse, and call.arguments is
                // kept.
                output?.forEach { item ->
                    val itemObj = item.jsonObject
                    if (itemObj["type"]?.jsonPrimitive?.contentOrNull == "function_call") {
                        val id = itemObj["id"]?.jsonPrimitive?.contentOrNull ?: "call_${System.currentTimeMillis()}"
                        val name = itemObj["name"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                        val argsStr = itemObj["arguments"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        val args = try {
                            // Blank arguments become "{}", so a call with no arguments still gets
                            // an empty object.
                            json.parseToJsonElement(argsStr.ifBlank { "{}" }).jsonObject
                        } catch (_: Exception) { JsonObject(emptyMap()) }
                        return LlmEvent.ToolCall(id, name, args)
                    }
                }
                null
            } else null
        }
        // Text arrives as text_delta. A tool call begins with a tool_use content_block_start, and
        // its arguments come as later partial_json pieces.
        ProviderKind.ANTHROPIC -> {
            if (eventType == "content_block_delta") {
                val delta = root["delta"]?.jsonObject ?: return null
                if (delta["type"]?.jsonPrimitive?.contentOrNull == "text_delta") {
                    val text = delta["text"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    if (text.isNotEmpty()) LlmEvent.TextDelta(text) else null
                } else {
                    // input_json_delta: a piece of the arguments of the tool_use block started last
                    delta["partial_json"]?.jsonPrimitive?.contentOrNull?.let { toolArgs.values.lastOrNull()?.append(it) }
                    null
                }
            } else if (eventType == "content_block_start") {
                val block = root["content_block"]?.jsonObject
                if (block?.get("type")?.jsonPrimitive?.contentOrNull == "tool_use") {
                    val name = block["name"]?.jsonPrimitive?.contentOrNull ?: return null
                    val id = block["id"]?.jsonPrimitive?.contentOrNull ?: "call_${System.currentTimeMillis()}"
                    // Only the tool_use start block is turned into a ToolCall; its arguments follow
                    // in input_json_delta pieces, gathered above.
                    toolArgs[id] = StringBuilder()
                    // The empty object is a placeholder; onDone replaces it with the joined
                    // partial_json pieces when they form a JSON object.
                    LlmEvent.ToolCall(id, name, JsonObject(emptyMap()))
                } else null
            } else null
        }
        // Only the first candidate is read. Text from all its parts is joined, so a chunk with
        // parts "Hel" and "lo" gives "Hello".
        ProviderKind.GOOGLE -> {
            root["candidates"]?.jsonArray?.firstOrNull()?.jsonObject?.let { candidate ->
                val parts = candidate["content"]?.jsonObject?.get("parts")?.jsonArray ?: return null
                val text = parts.joinToString("") { p -> p.jsonObject["text"]?.jsonPrimitive?.contentOrNull.orEmpty() }
                // Check for functionCall
                parts.forEach { p ->
                    val pObj = p.jsonObject
                    // A functionCall part wins over any text in the same chunk, and that text is
                    // then not emitted.
                    val fc = pObj["functionCall"]?.jsonObject ?: return@forEach
                    val name = fc["name"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                    val args = fc["args"]?.jsonObject ?: JsonObject(emptyMap())
                    // The id is timestamp-based and never put in toolArgs, so onDone keeps these
                    // args as given.
                    return LlmEvent.ToolCall("call_google_${System.currentTimeMillis()}", name, args)
                }
                if (text.isNotEmpty()) LlmEvent.TextDelta(text) else null
            }
        }
    }
}
