/*
 * Polls one chat room's message endpoint on a background coroutine and publishes each non-empty
 * batch of new messages to the `events` flow. `startPolling` cancels any earlier loop, then resets
 * the room and cursor before the new loop starts. Each pass sends the last seen message id as
 * `afterId`, so only newer messages come back. `stopPolling` clears the cursor, and
 * `setLastMessageId` moves it for the next pass.
 */
package `fun`.obdano.hanako.network

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

private const val TAG = "ChatPollingClient"

class ChatPollingClient(
    private val baseUrl: String = NetworkClientProvider.baseUrl
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Unknown response fields are skipped, and invalid values for fields that have defaults fall
     * back to those defaults instead of failing the parse.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private var pollingJob: Job? = null
    private var currentRoomId: String? = null
    private var lastMessageId: String? = null

    /**
     * `tryEmit` never suspends, so once 20 events sit undelivered, further batches are not
     * emitted.
     */
    private val _events = MutableSharedFlow<ChatPollEvent>(extraBufferCapacity = 20)
    val events: SharedFlow<ChatPollEvent> = _events.asSharedFlow()

    fun startPolling(token: String, roomId: String, intervalMs: Long = 3000L, initialLastMessageId: String? = null) {
        stopPolling()
        currentRoomId = roomId
        lastMessageId = initialLastMessageId
        
        pollingJob = CoroutineScope(Dispatchers.IO).launch {
            // A failed pass is only logged, so the loop keeps going; cancelling the job ends it at
            // the next `delay`.
            while (isActive) {
                try {
                    pollNewMessages(token, roomId)
                } catch (e: Exception) {
                    Log.e(TAG, "Poll error: ${e.message}")
                }
                // The wait starts after each request finishes, so passes are 3000 ms plus request
                // time apart.
                delay(intervalMs)
            }
        }
        Log.d(TAG, "Started polling for room: $roomId, initialLastMessageId: $initialLastMessageId")
    }

    /**
     * The cursor is cleared here, so a restart without `initialLastMessageId` sends no `afterId`
     * on its first request.
     */
    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
        currentRoomId = null
        lastMessageId = null
        Log.d(TAG, "Stopped polling")
    }

    private suspend fun pollNewMessages(token: String, roomId: String) {
        try {
            val url = buildString {
                append("$baseUrl/api/app/chat/messages/poll")
                append("?roomId=$roomId")
                if (lastMessageId != null) {
                    append("&afterId=$lastMessageId")
                }
            }

            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build()

            val response = client.newCall(request).execute()
            // A missing body becomes an empty string; decoding that throws, and the catch below
            // logs it.
            val responseBody = response.body?.string() ?: ""

            val result = json.decodeFromString<PollResponse>(responseBody)

            // A loop cancelled while its request was in flight (the user switched rooms) drops the
            // answer, so the new room's cursor and events stay its own.
            if (result.code == 0 && result.data.isNotEmpty() && currentCoroutineContext().isActive) {
                // The id of the batch's last element becomes `afterId` on the next request.
                lastMessageId = result.data.last().id
                _events.tryEmit(ChatPollEvent.NewMessages(result.data))
                Log.d(TAG, "Received ${result.data.size} new messages")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Poll error: ${e.message}")
        }
    }

    /**
     * The running loop picks this value up on its next pass.
     */
    fun setLastMessageId(messageId: String?) {
        lastMessageId = messageId
    }
}
