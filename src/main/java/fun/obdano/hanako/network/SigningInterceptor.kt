/*
 * Adds signing data to outgoing OkHttp requests, except for four auth paths. For PUT, POST and
 * PATCH the timestamp, nonce and signature go in X- headers; for GET and DELETE they are appended
 * as query parameters. Each new nonce is recorded in a shared map, and stale entries are pruned on
 * the same call. Other methods pass through unchanged.
 */
package `fun`.obdano.hanako.network

import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Interceptor
import okhttp3.Response

class SigningInterceptor : Interceptor {

    /**
     * Maps each nonce to the time it was recorded in milliseconds.
     */
    private val nonceCache = ConcurrentHashMap<String, Long>()
    /**
     * 5 × 60 × 1000 = 300000 ms, five minutes.
     */
    private val NONCE_CACHE_TTL = 5 * 60 * 1000L

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val url = originalRequest.url.toString()

        // This is a substring test on the full URL, so these paths anywhere in it, query included,
        // skip signing.
        if (url.contains("/auth/login") ||
            url.contains("/auth/register") ||
            url.contains("/auth/send-code") ||
            url.contains("/auth/verify-code")) {
            return chain.proceed(originalRequest)
        }

        val timestamp = RequestSigner.generateTimestamp()
        val nonce = RequestSigner.generateNonce()

        // A nonce already in the cache sends the request on unchanged.
        if (nonceCache.containsKey(nonce)) {
            return chain.proceed(originalRequest)
        }
        nonceCache[nonce] = System.currentTimeMillis()
        cleanupExpiredNonces()

        val params = LinkedHashMap<String, String>()
        params["timestamp"] = timestamp
        params["nonce"] = nonce

        val method = originalRequest.method
        if (method == "PUT" || method == "POST" || method == "PATCH") {
            // Only URL query parameters join the signed map; a repeated name keeps its last value.
            for (i in 0 until originalRequest.url.querySize) {
                val name = originalRequest.url.queryParameterName(i)
                // A parameter without a value, such as "?flag", is signed as an empty string.
                val value = originalRequest.url.queryParameterValue(i) ?: ""
                params[name] = value
            }
            val sign = RequestSigner.generateSign(params, timestamp, nonce)
            val newRequest = originalRequest.newBuilder()
                .addHeader("X-Timestamp", timestamp)
                .addHeader("X-Nonce", nonce)
                .addHeader("X-Sign", sign)
                .build()
            return chain.proceed(newRequest)
        }

        if (method == "GET" || method == "DELETE") {
            val urlBuilder = originalRequest.url.newBuilder()
            urlBuilder.addQueryParameter("timestamp", timestamp)
            urlBuilder.addQueryParameter("nonce", nonce)

            // 收集所有查询参数用于签名
            for (i in 0 until urlBuilder.build().querySize) {
                val name = urlBuilder.build().queryParameterName(i)
                val value = urlBuilder.build().queryParameterValue(i) ?: ""
                // Timestamp and nonce were just added to the URL, so they are skipped here to keep
                // their own entries.
                if (name != "timestamp" && name != "nonce" && name != "sign") {
                    params[name] = value
                }
            }

            val sign = RequestSigner.generateSign(params, timestamp, nonce)
            urlBuilder.addQueryParameter("sign", sign)

            val newRequest = originalRequest.newBuilder()
                .url(urlBuilder.build())
                .build()

            return chain.proceed(newRequest)
        }

        return chain.proceed(originalRequest)
    }

    private fun cleanupExpiredNonces() {
        val now = System.currentTimeMillis()
        // Stored at 1000 and checked at 301001 gives 300001 > 300000, so it is removed; exactly
        // 300000 is kept.
        nonceCache.entries.removeIf { (now - it.value) > NONCE_CACHE_TTL }
    }
}
