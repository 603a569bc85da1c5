package `fun`.obdano.hanako.network

import android.os.StrictMode
import android.util.Log
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 公告与应用信息（无需登录）：
 * - GET /api/app/agreements → AgreementResponse
 * - GET /api/app/settings → AppSettingsResponse
 * - GET /api/app/about-items → AboutItemsResponse（about_items 为 AboutItem 列表的 JSON 字符串）
 * - GET /api/app/version/check?versionCode=&platform=android → VersionCheckResponse
 * - GET /api/app/schools → SchoolsResponse
 * 回包 code 不为 0 或缺少 data 时视为失败，message 作为错误信息。
 */
class AnnouncementApi(private val baseUrl: String = NetworkClientProvider.baseUrl) {
    private val client: OkHttpClient = NetworkClientProvider.safeClient
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // Requests run on the calling thread, as in the other API classes.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
    }

    private inline fun <reified T> get(path: String): T {
        val request = Request.Builder().url("$baseUrl$path").get().build()
        return client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: throw IOException("Empty response")
            json.decodeFromString<T>(body)
        }
    }

    private fun <T> result(code: Int, message: String, data: T?): Result<T> =
        if (code == 0 && data != null) Result.success(data) else Result.failure(IOException(message))

    suspend fun getAgreements(): Result<AgreementsData> = try {
        get<AgreementResponse>("/api/app/agreements").let { result(it.code, it.message, it.data) }
    } catch (e: Exception) {
        Log.e("AnnouncementApi", "Get agreements error: ${e.message}", e)
        Result.failure(e)
    }

    suspend fun getAppSettings(): Result<AppSettingsData> = try {
        get<AppSettingsResponse>("/api/app/settings").let { result(it.code, it.message, it.data) }
    } catch (e: Exception) {
        Log.e("AnnouncementApi", "Get app settings error: ${e.message}", e)
        Result.failure(e)
    }

    suspend fun getAboutItems(): Result<List<AboutItem>> = try {
        get<AboutItemsResponse>("/api/app/about-items").let { response ->
            result(response.code, response.message, response.data).map { data ->
                data.about_items?.takeIf { it.isNotBlank() }
                    ?.let { json.decodeFromString(ListSerializer(AboutItem.serializer()), it) } ?: emptyList()
            }
        }
    } catch (e: Exception) {
        Log.e("AnnouncementApi", "Get about items error: ${e.message}", e)
        Result.failure(e)
    }

    suspend fun checkUpdate(versionCode: Int): Result<VersionCheckData> = try {
        get<VersionCheckResponse>("/api/app/version/check?versionCode=$versionCode&platform=android")
            .let { result(it.code, it.message, it.data) }
    } catch (e: Exception) {
        Log.e("AnnouncementApi", "Check update error: ${e.message}", e)
        Result.failure(e)
    }

    /** 学校列表；失败时抛出异常（调用方捕获并显示）。 */
    suspend fun getSchools(): List<SchoolInfo> =
        get<SchoolsResponse>("/api/app/schools").let { result(it.code, it.message, it.data) }.getOrThrow()
}
