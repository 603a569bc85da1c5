/*
 * Sends chat requests to the backend as multipart forms, either as a server-sent event stream or
 * as one blocking call. Both methods build the same form fields and Bearer header, differing only
 * in endpoint and in how the reply is consumed. The streaming path hands events to the caller's
 * callbacks through a listener whose done flag stops the end marker and the later close or failure
 * from each reporting the end. The blocking path unwraps a code, message and data envelope into a
 * Result.
 */
package `fun`.obdano.hanako.network

import `fun`.obdano.hanako.debug.AppDebugLogStore
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * 后端代理服务的 chat API
 *
 * - POST /api/app/chat/stream (multipart/form-data, SSE 流式对话)
 * - POST /api/app/chat/completions (multipart/form-data, 非流式对话)
 *
 * 均需 Bearer Token 鉴权。
 */
class BackendChatApi(
    private val baseUrl: String = NetworkClientProvider.baseUrl,
    private val client: OkHttpClient = NetworkClientProvider.streamClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Label attached to every debug log entry written by this class.
    private val tag = "BackendChatApi"

    /**
     * SSE 流式对话
     *
     * @param token Bearer Token
     * @param providerId 供应商 ID
     * @param model 模型名
     * @param messagesJson 消息 JSON 数组字符串
     * @param systemPrompt 可选 system prompt
     * @param imageUrls 可选图片 URL 列表
     * @param toolsJson 可选工具定义 JSON
     * @param onEvent 每个 SSE data 块的回调
     * @param onDone 流结束回调（收到 [DONE] 或连接关闭）
     * @param onError 错误回调
     */
    fun streamChat(
        token: String,
        providerId: String,
        model: String,
        messagesJson: String,
        systemPrompt: String?,
        imageUrls: List<String> = emptyList(),
        toolsJson: String? = null,
        onEvent: (type: String?, data: String) -> Unit,
        onDone: () -> Unit,
        onError: (Throwable) -> Unit,
    ): EventSource {
        // Required fields go in first; the builder stays open so the optional parts below can be
        // appended before build().
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("providerId", providerId)
            .addFormDataPart("model", model)
            .addFormDataPart("messages", messagesJson)
        // Optional fields are added only when non-null, so an absent value sends no part rather
        // than an empty one.
        systemPrompt?.let { body.addFormDataPart("systemPrompt", it) }
        toolsJson?.let { body.addFormDataPart("tools", it) }
        // All image URLs travel as one JSON array string in a single part, for example two URLs
        // become ["a","b"]; an empty list sends no part at all.
        if (imageUrls.isNotEmpty()) {
            val imagesArray = buildJsonArray {
                imageUrls.forEach { url -> add(JsonPrimitive(url)) }
            }
            body.addFormDataPart("imageUrls", json.encodeToString(JsonArray.serializer(), imagesArray))
        }
        val requestBody = body.build()

        val request = Request.Builder()
            .url("$baseUrl/api/app/chat/stream")
            .post(requestBody)
            .header("Authorization", "Bearer $token")
            .build()

        // Only identifiers and the image count are logged; the token, messages and prompt stay out
        // of the log.
        AppDebugLogStore.i(tag, "streamChat providerId=$providerId model=$model imageUrls=${imageUrls.size}")

        val listener = object : EventSourceListener() {
            // Set by the end marker: the stream has ended, and the close that follows ends nothing again.
            private var done = false

            // An unsuccessful status cancels the stream and is reported to the caller as an
            // IOException carrying the code and message.
            override fun onOpen(eventSource: EventSource, response: Response) {
                AppDebugLogStore.i(tag, "stream opened code=${response.code}")
                if (!response.isSuccessful) {
                    eventSource.cancel()
                    onError(IOException("HTTP ${response.code}: ${response.message}"))
                }
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                try {
                    // The literal [DONE] payload ends the stream: the flag is set before
                    // cancelling so later failure and close callbacks stay quiet, and the marker
                    // itself never reaches onEvent.
                    if (data == "[DONE]") {
                        done = true
                        eventSource.cancel()
                        onDone()
                        return
                    }
                    onEvent(type, data)
                } catch (throwable: Throwable) {
                    onError(throwable)
                }
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                AppDebugLogStore.e(tag, "stream failure code=${response?.code}", t)
                // Any failed response is closed to release it; once done is set, a failure that
                // follows the cancel is only logged.
                response?.close()
                if (!done) onError(t ?: IOException("Stream failed: ${response?.code ?: "unknown"}"))
            }

            override fun onClosed(eventSource: EventSource) {
                AppDebugLogStore.i(tag, "stream closed")
                // A close without the end marker still counts as normal completion.
                if (!done) onDone()
            }
        }

        // The request starts when the event source is created; the caller stops it by cancelling
        // the returned object.
        return EventSources.createFactory(client).newEventSource(request, listener)
    }

    /**
     * 非流式对话
     *
     * @param token Bearer Token
     * @param providerId 供应商 ID
     * @param model 模型名
     * @param messagesJson 消息 JSON 数组字符串
     * @param systemPrompt 可选 system prompt
     * @param imageUrls 可选图片 URL 列表
     * @param toolsJson 可选工具定义 JSON
     * @return 模型回复文本（后端响应中 data.content 字段）
     */
    suspend fun chatCompletion(
        token: String,
        providerId: String,
        model: String,
        messagesJson: String,
        systemPrompt: String?,
        imageUrls: List<String> = emptyList(),
        toolsJson: String? = null,
    ): Result<String> {
        // Any exception from the network call or JSON decoding is caught below and returned as a
        // failed Result rather than thrown.
        return try {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("providerId", providerId)
                .addFormDataPart("model", model)
                .addFormDataPart("messages", messagesJson)
            systemPrompt?.let { body.addFormDataPart("systemPrompt", it) }
            toolsJson?.let { body.addFormDataPart("tools", it) }
            if (imageUrls.isNotEmpty()) {
                val imagesArray = buildJsonArray {
                    imageUrls.forEach { url -> add(JsonPrimitive(url)) }
                }
                body.addFormDataPart("imageUrls", json.encodeToString(JsonArray.serializer(), imagesArray))
            }
            val requestBody = body.build()

            val request = Request.Builder()
                .url("$baseUrl/api/app/chat/completions")
                .post(requestBody)
                .header("Authorization", "Bearer $token")
                .build()

            AppDebugLogStore.i(tag, "chatCompletion providerId=$providerId model=$model imageUrls=${imageUrls.size}")

            // use closes the response on every return path; the body is read once as text so an
            // HTTP error can quote it.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                    ?: return@use Result.failure(IOException("Empty response"))

                if (!response.isSuccessful) {
                    return@use Result.failure(IOException("HTTP ${response.code}: $responseBody"))
                }

                val parsedResponse = json.decodeFromString(BackendCompletionsResponse.serializer(), responseBody)
                // Success requires code 0 and non-null data; any other code, or missing data,
                // fails with the envelope's message.
                if (parsedResponse.code != 0 || parsedResponse.data == null) {
                    return@use Result.failure(IOException(parsedResponse.message))
                }

                Result.success(parsedResponse.data.content)
            }
        } catch (e: Exception) {
            // 只记录请求/解析过程中抛出的异常，业务失败结果不写日志
            AppDebugLogStore.e(tag, "chatCompletion error: ${e.message}", e)
            Result.failure(e)
        }
    }
}
