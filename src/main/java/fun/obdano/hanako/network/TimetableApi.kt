package `fun`.obdano.hanako.network

import android.os.StrictMode
import android.util.Log
import java.io.IOException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 课表云备份与分享码（Bearer 鉴权），回包为 ApiResponse {code, message, data}：
 * - GET /api/timetable/backups → data: BackupListResponse（最新在前）
 * - GET /api/timetable/backups/{id} → data: DownloadBackupResponse
 * - POST /api/timetable/backups UploadBackupRequest → data: UploadBackupResponse
 * - POST /api/timetable/share CreateShareRequest → data: CreateShareResponse
 * - POST /api/timetable/share/verify VerifyShareRequest → data: VerifyShareResponse
 * 回包 code 不为 0 或缺少 data 时视为失败，message 作为错误信息。
 */
class TimetableApi(private val baseUrl: String = NetworkClientProvider.baseUrl) {
    private val client: OkHttpClient = NetworkClientProvider.safeClient
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json".toMediaType()

    init {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
    }

    private fun <T> call(name: String, token: String, path: String, serializer: KSerializer<T>, body: String? = null): Result<T> = try {
        val request = Request.Builder()
            .url("$baseUrl$path")
            .header("Authorization", "Bearer $token")
            .apply { if (body != null) post(body.toRequestBody(mediaType)) }
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: throw IOException("Empty response")
            val envelope = json.decodeFromString(ApiResponse.serializer(), text)
            val data = envelope.data
            if (envelope.code == 0 && data != null) Result.success(json.decodeFromJsonElement(serializer, data))
            else Result.failure(IOException(envelope.message))
        }
    } catch (e: Exception) {
        Log.e("TimetableApi", "$name error: ${e.message}", e)
        Result.failure(e)
    }

    suspend fun getBackupList(token: String): Result<BackupListResponse> =
        call("Get backups", token, "/api/timetable/backups", BackupListResponse.serializer())

    suspend fun downloadBackup(token: String, id: String): Result<DownloadBackupResponse> =
        call("Download backup", token, "/api/timetable/backups/$id", DownloadBackupResponse.serializer())

    suspend fun uploadBackup(token: String, name: String, data: String, size: Int): Result<UploadBackupResponse> =
        call("Upload backup", token, "/api/timetable/backups", UploadBackupResponse.serializer(),
            json.encodeToString(UploadBackupRequest.serializer(), UploadBackupRequest(name, data, size)))

    suspend fun createShareCode(token: String, courses: String, semesterName: String?): Result<CreateShareResponse> =
        call("Create share", token, "/api/timetable/share", CreateShareResponse.serializer(),
            json.encodeToString(CreateShareRequest.serializer(), CreateShareRequest(courses, semesterName)))

    suspend fun verifyShareCode(token: String, code: String): Result<VerifyShareResponse> =
        call("Verify share", token, "/api/timetable/share/verify", VerifyShareResponse.serializer(),
            json.encodeToString(VerifyShareRequest.serializer(), VerifyShareRequest(code)))
}
