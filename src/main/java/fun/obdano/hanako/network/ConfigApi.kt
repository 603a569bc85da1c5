/*
 * Downloads the app configuration as JSON from the server's /api/app/config endpoint and turns it
 * into AppSettings. fetchAppConfig performs a blocking OkHttp GET, decodes the body into
 * RemoteConfigResponse and passes it to convertToAppSettings, wrapping each failure in a Result
 * holding an IOException with a readable message. The conversion sets every provider's apiBase to
 * this server's base URL and maps unrecognised provider kinds to OPENAI_COMPATIBLE.
 */
package `fun`.obdano.hanako.network

import android.os.StrictMode
import android.util.Log
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AssistantPreset
import `fun`.obdano.hanako.data.ChatModelConfig
import `fun`.obdano.hanako.data.ModelProviderConfig
import `fun`.obdano.hanako.data.ModelSelection
import `fun`.obdano.hanako.data.ProviderKind
import `fun`.obdano.hanako.data.normalize
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

class ConfigApi(private val baseUrl: String = NetworkClientProvider.baseUrl) {
    // 使用统一的 NetworkClientProvider 获取安全配置的 HTTP 客户端
    private val client: OkHttpClient = NetworkClientProvider.getSafeClient()
    
    init {
        // 放开当前线程的 StrictMode 限制，允许直接发起网络调用
        val policy = StrictMode.ThreadPolicy.Builder()
            .permitAll()
            .build()
        // The policy applies only to the thread running the constructor, so the synchronous
        // execute in fetchAppConfig is not flagged as a StrictMode network violation on that
        // thread.
        StrictMode.setThreadPolicy(policy)
    }

    private val json = Json {
        // Server fields not declared in RemoteConfigResponse are skipped instead of failing the
        // decode.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val mediaType = "application/json".toMediaType()

    /**
     * 从远端获取应用配置
     */
    suspend fun fetchAppConfig(): Result<AppSettings> {
        return try {
            val url = "$baseUrl/api/app/config"
            Log.d("ConfigApi", "[DEBUG] Fetching config from: $url")

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            // execute blocks the calling thread until the response arrives, and use closes the
            // response on every exit, including the early returns inside the block.
            client.newCall(request).execute().use { response ->
                Log.d("ConfigApi", "[DEBUG] Response code: ${response.code}")
                if (!response.isSuccessful) {
                    // A non-2xx code such as 404 or 500 returns straight out of fetchAppConfig,
                    // with the status code and message in the error text.
                    return Result.failure(IOException("HTTP ${response.code}: ${response.message}"))
                }

                // string() reads the whole body into memory, and a missing body becomes an "Empty
                // response" failure.
                val body = response.body?.string()
                    ?: return Result.failure(IOException("Empty response"))

                Log.d("ConfigApi", "[DEBUG] Response body length: ${body.length}")

                // The inner try separates decoding and conversion errors from network errors, so
                // they carry the JSON parse message instead of the generic outer one.
                try {
                    val remoteConfig = json.decodeFromString<RemoteConfigResponse>(body)

                    Log.d("ConfigApi", "[DEBUG] Parsed config: ${remoteConfig.providers.size} providers, ${remoteConfig.models.size} models, ${remoteConfig.assistants.size} assistants")

                    Result.success(convertToAppSettings(remoteConfig))
                } catch (e: Exception) {
                    Log.e("ConfigApi", "[DEBUG] Failed to parse JSON: ${e.message}")
                    Result.failure(IOException("JSON解析失败: ${e.message}"))
                }
            }
        } catch (e: UnknownHostException) {
            // The specific socket exceptions are caught before the generic Exception so each gets
            // its own message, and each is returned as an IOException.
            Log.e("ConfigApi", "[DEBUG] Unknown host: ${e.message}")
            Result.failure(IOException("无法解析服务器地址: ${e.message}"))
        } catch (e: ConnectException) {
            Log.e("ConfigApi", "[DEBUG] Connection refused: ${e.message}")
            Result.failure(IOException("连接被拒绝，请检查服务器是否运行: ${e.message}"))
        } catch (e: SocketTimeoutException) {
            Log.e("ConfigApi", "[DEBUG] Connection timeout: ${e.message}")
            Result.failure(IOException("连接超时，请检查网络: ${e.message}"))
        } catch (e: Exception) {
            // Any other error, including one thrown while reading the body, ends here with its
            // class name kept in the message.
            Log.e("ConfigApi", "[DEBUG] Network error: ${e.javaClass.simpleName} - ${e.message}", e)
            Result.failure(IOException("网络错误(${e.javaClass.simpleName}): ${e.message}"))
        }
    }

    /**
     * 将远端配置转换为应用内部配置
     */
    private fun convertToAppSettings(remote: RemoteConfigResponse): AppSettings {
        // 转换 providers
        val providers = remote.providers.map { remoteProvider ->
            ModelProviderConfig(
                id = remoteProvider.id,
                name = remoteProvider.name,
                apiBase = baseUrl,
                kind = when (remoteProvider.kind) {
                    "OPENAI_COMPATIBLE" -> ProviderKind.OPENAI_COMPATIBLE
                    "ANTHROPIC" -> ProviderKind.ANTHROPIC
                    "GOOGLE" -> ProviderKind.GOOGLE
                    "OPENAI_RESPONSES" -> ProviderKind.OPENAI_RESPONSES
                    else -> ProviderKind.OPENAI_COMPATIBLE
                },
                chatModel = remoteProvider.chatModel,
                visionModel = remoteProvider.visionModel,
                favoriteModels = remoteProvider.favoriteModels,
                enabled = remoteProvider.enabled
            )
        }

        // 找出 TEXT 和 VISION 用途的选择
        val modelsByPurpose = remote.models.associateBy { it.purpose }
        
        // associateBy keeps the last model for each purpose, so with two TEXT entries the later
        // one wins, and a missing purpose falls back to a default ModelSelection.
        val textModel = modelsByPurpose["TEXT"]?.let {
            ModelSelection(providerId = it.providerId, model = it.model)
        } ?: ModelSelection()
        
        val visionModel = modelsByPurpose["VISION"]?.let {
            ModelSelection(providerId = it.providerId, model = it.model)
        } ?: ModelSelection()

        // 转换 assistants
        val assistants = remote.assistants.map { remoteAssistant ->
            AssistantPreset(
                id = remoteAssistant.id,
                name = remoteAssistant.name,
                prompt = remoteAssistant.prompt,
                tierId = remoteAssistant.tierId
            )
        }

        // 转换 chatModels (完整数据)
        val chatModels = remote.models.map { remoteModel ->
            ChatModelConfig(
                id = remoteModel.id,
                purpose = remoteModel.purpose,
                providerId = remoteModel.providerId,
                model = remoteModel.model,
                tierId = remoteModel.tierId
            )
        }

        // The first provider and first assistant become active, or null when their lists are
        // empty. Every model, not only the TEXT and VISION picks, is also kept in chatModels
        // before normalize() runs.
        return AppSettings(
            modelProviders = providers,
            activeModelProviderId = providers.firstOrNull()?.id,
            assistantPresets = assistants,
            activeAssistantPresetId = assistants.firstOrNull()?.id,
            generalModel = textModel,
            visionModel = visionModel,
            chatModels = chatModels
        ).normalize()
    }
}
