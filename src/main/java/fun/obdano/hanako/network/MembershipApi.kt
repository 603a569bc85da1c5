package `fun`.obdano.hanako.network

import android.os.StrictMode
import android.util.Log
import `fun`.obdano.hanako.data.model.ExchangeOption
import `fun`.obdano.hanako.data.model.ExchangeOptionsResponse
import `fun`.obdano.hanako.data.model.ExchangeRequest
import `fun`.obdano.hanako.data.model.ExchangeResponse
import `fun`.obdano.hanako.data.model.MembershipExchangeResult
import `fun`.obdano.hanako.data.model.MembershipTier
import `fun`.obdano.hanako.data.model.MembershipTiersResponse
import `fun`.obdano.hanako.data.model.UserMembership
import `fun`.obdano.hanako.data.model.UserMembershipResponse
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 会员（Bearer 鉴权）：
 * - GET /api/membership/status → UserMembershipResponse
 * - GET /api/membership/tiers → MembershipTiersResponse
 * - GET /api/membership/exchange-options → ExchangeOptionsResponse
 * - POST /api/membership/exchange {tierId} → ExchangeResponse（积分兑换会员等级）
 * 回包 code 不为 0 或缺少 data 时视为失败，message 作为错误信息。
 */
class MembershipApi(private val baseUrl: String = NetworkClientProvider.baseUrl) {
    private val client: OkHttpClient = NetworkClientProvider.safeClient
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json".toMediaType()

    init {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
    }

    private inline fun <reified T> call(token: String, path: String, body: String? = null): T {
        val request = Request.Builder()
            .url("$baseUrl$path")
            .header("Authorization", "Bearer $token")
            .apply { if (body != null) post(body.toRequestBody(mediaType)) }
            .build()
        return client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: throw IOException("Empty response")
            json.decodeFromString<T>(text)
        }
    }

    private inline fun <T> result(name: String, block: () -> Triple<Int, String, T?>): Result<T> = try {
        val (code, message, data) = block()
        if (code == 0 && data != null) Result.success(data) else Result.failure(IOException(message))
    } catch (e: Exception) {
        Log.e("MembershipApi", "$name error: ${e.message}", e)
        Result.failure(e)
    }

    suspend fun getMyStatus(token: String): Result<UserMembership> = result("Get status") {
        call<UserMembershipResponse>(token, "/api/membership/status").let { Triple(it.code, it.message, it.data) }
    }

    suspend fun getMembershipTiers(token: String): Result<List<MembershipTier>> = result("Get tiers") {
        call<MembershipTiersResponse>(token, "/api/membership/tiers").let { Triple(it.code, it.message, it.data) }
    }

    suspend fun getExchangeOptions(token: String): Result<List<ExchangeOption>> = result("Get exchange options") {
        call<ExchangeOptionsResponse>(token, "/api/membership/exchange-options").let { Triple(it.code, it.message, it.data) }
    }

    suspend fun exchange(token: String, tierId: Int): Result<MembershipExchangeResult> = result("Exchange") {
        val body = json.encodeToString(ExchangeRequest.serializer(), ExchangeRequest(tierId))
        call<ExchangeResponse>(token, "/api/membership/exchange", body).let { Triple(it.code, it.message, it.data) }
    }
}
