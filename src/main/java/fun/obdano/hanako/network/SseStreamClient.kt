package `fun`.obdano.hanako.network

import okhttp3.OkHttpClient
import okhttp3.sse.EventSource
import okhttp3.sse.EventSources

/** SSE 客户端：以给定的 OkHttpClient 创建 EventSource。 */
class SseStreamClient(client: OkHttpClient) {
    val factory: EventSource.Factory = EventSources.createFactory(client)
}
