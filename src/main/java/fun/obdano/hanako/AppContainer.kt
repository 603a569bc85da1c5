package `fun`.obdano.hanako

import android.content.Context
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.SettingsRepository
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.network.UnifiedLLMClient
import `fun`.obdano.hanako.timetable.data.CourseImportService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** 应用级依赖容器；创建时把设置里的后端地址写入 NetworkClientProvider.baseUrl。 */
class AppContainer(context: Context) {
    val settingsRepository = SettingsRepository(context)
    val networkClientProvider = NetworkClientProvider
    val unifiedLLMClient = UnifiedLLMClient(networkClientProvider)
    val courseImportService = CourseImportService(unifiedLLMClient) { AuthRepository.getInstance(context).getToken() }

    init {
        NetworkClientProvider.baseUrl = runBlocking { settingsRepository.settings.first() }.backendBaseUrl
    }
}
