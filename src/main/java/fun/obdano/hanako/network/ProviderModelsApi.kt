/*
 * Serves model-listing and connection-test calls on the IO dispatcher, returning fixed results
 * without contacting the provider.
 */
package `fun`.obdano.hanako.network

import `fun`.obdano.hanako.data.ModelProviderConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * clientProvider is the shared NetworkClientProvider object, the only value its type has.
 */
class ProviderModelsApi(
    private val clientProvider: NetworkClientProvider = NetworkClientProvider
) {
    suspend fun listModels(
        provider: ModelProviderConfig,
        trustAllHttpsCertificates: Boolean = false
    ): List<RemoteModelOption> = withContext(Dispatchers.IO) {
        // Every call yields an empty list.
        emptyList()
    }

    suspend fun testConnection(
        provider: ModelProviderConfig,
        trustAllHttpsCertificates: Boolean = false
    ): ConnectionTestResult = withContext(Dispatchers.IO) {
        // Always reports failure; the message points the user to the admin panel for connection
        // tests.
        ConnectionTestResult(
            success = false,
            errorMessage = "连接测试请通过后台管理面板进行"
        )
    }
}
