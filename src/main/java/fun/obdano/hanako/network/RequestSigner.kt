package `fun`.obdano.hanako.network

import java.security.MessageDigest
import java.util.UUID

/**
 * 请求签名：参数按名字排序后拼成 "k1=v1&k2=v2…"，取 SHA-256 的小写十六进制。
 * 参数里已含 timestamp（秒）与 nonce，服务端可用同样方法复算并拒绝重放。
 */
object RequestSigner {
    fun generateTimestamp(): String = (System.currentTimeMillis() / 1000).toString()

    fun generateNonce(): String = UUID.randomUUID().toString().replace("-", "")

    fun generateSign(params: Map<String, String>, timestamp: String, nonce: String): String {
        val all = params + mapOf("timestamp" to timestamp, "nonce" to nonce)
        val canonical = all.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
