/*
 * Bundles the HTTP client, JSON decoder and JSON media type shared by network calls, plus one SSE
 * stream client built over that same HTTP client.
 */
package `fun`.obdano.hanako.network

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * A read timeout of zero turns off OkHttp's read timeout, so long-running streams are not cut off.
 */
class AiGateway(
    internal val client: OkHttpClient = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build(),
    internal val json: Json = Json { ignoreUnknownKeys = true }
) {
    private val sseClient = SseStreamClient(client)
    internal val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    internal fun getSseClient(): SseStreamClient = sseClient
}
