package `fun`.obdano.hanako.network

import android.os.StrictMode
import android.util.Log
import `fun`.obdano.hanako.data.model.ActionResponse
import `fun`.obdano.hanako.data.model.CreatePromptRequest
import `fun`.obdano.hanako.data.model.CustomPrompt
import `fun`.obdano.hanako.data.model.PromptsListResponse
import `fun`.obdano.hanako.data.model.UpdatePromptRequest
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 自定义提示词（Bearer 鉴权）：
 * - GET /api/user/prompts → PromptsListResponse
 * - POST /api/user/prompts {name, content} → ActionResponse
 * - PUT /api/user/prompts/{id} {name, content} → ActionResponse
 * - DELETE /api/user/prompts/{id} → ActionResponse
 * 回包 code 不为 0 时视为失败（如超出会员字数限制），message 作为错误信息。
 */
class PromptsApi(private val baseUrl: String = NetworkClientProvider.baseUrl) {
    private val client: OkHttpClient = NetworkClientProvider.safeClient
    private val json = Json { ignoreUnknownKeys = true }
    private val mediaType = "application/json".toMediaType()

    init {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
    }

    private inline fun <reified T> call(token: String, path: String, method: String = "GET", body: String? = null): T {
        val request = Request.Builder()
            .url("$baseUrl$path")
            .header("Authorization", "Bearer $token")
            .method(method, body?.toRequestBody(mediaType))
            .build()
        return client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: throw IOException("Empty response")
            json.decodeFromString<T>(text)
        }
    }

    private fun action(name: String, block: () -> ActionResponse): Result<ActionResponse> = try {
        val response = block()
        if (response.code == 0) Result.success(response) else Result.failure(IOException(response.message))
    } catch (e: Exception) {
        Log.e("PromptsApi", "$name error: ${e.message}", e)
        Result.failure(e)
    }

    suspend fun getPrompts(token: String): Result<List<CustomPrompt>> = try {
        val response = call<PromptsListResponse>(token, "/api/user/prompts")
        if (response.code == 0) Result.success(response.data?.items.orEmpty()) else Result.failure(IOException(response.message))
    } catch (e: Exception) {
        Log.e("PromptsApi", "Get prompts error: ${e.message}", e)
        Result.failure(e)
    }

    suspend fun createPrompt(token: String, name: String, promptContent: String): Result<ActionResponse> = action("Create prompt") {
        call(token, "/api/user/prompts", "POST", json.encodeToString(CreatePromptRequest.serializer(), CreatePromptRequest(name, promptContent)))
    }

    suspend fun updatePrompt(token: String, promptId: String, name: String, promptContent: String): Result<ActionResponse> = action("Update prompt") {
        call(token, "/api/user/prompts/$promptId", "PUT", json.encodeToString(UpdatePromptRequest.serializer(), UpdatePromptRequest(name, promptContent)))
    }

    suspend fun deletePrompt(token: String, promptId: String): Result<ActionResponse> = action("Delete prompt") {
        call(token, "/api/user/prompts/$promptId", "DELETE")
    }
}
