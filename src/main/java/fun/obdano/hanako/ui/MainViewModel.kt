package `fun`.obdano.hanako.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import `fun`.obdano.hanako.HanakoApplication
import `fun`.obdano.hanako.data.ScreenCaptureMethod
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AssistantPreset
import `fun`.obdano.hanako.data.AutomationSettings
import `fun`.obdano.hanako.data.ModelPurpose
import `fun`.obdano.hanako.data.ModelSelection
import `fun`.obdano.hanako.data.ProcessingRoute
import `fun`.obdano.hanako.debug.AppDebugLogStore
import `fun`.obdano.hanako.network.ConfigApi
import `fun`.obdano.hanako.overlay.OverlayLaunchMode
import `fun`.obdano.hanako.overlay.OverlayService
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The shell's view model: app settings from the container's repository and their writers. */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepository = (application as HanakoApplication).container.settingsRepository

    val settings: StateFlow<AppSettings> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    /** Whether the floating overlay is switched on (the home page's toggle). */
    val overlayEnabled = MutableStateFlow(false)

    private fun update(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { settingsRepository.update(transform) }
    }

    /** Fetches the remote config and takes its providers, models and assistants; the local ones stay on failure. */
    suspend fun syncConfigFromRemote(): Result<AppSettings> =
        ConfigApi().fetchAppConfig().onSuccess { remote ->
            settingsRepository.update {
                it.copy(
                    modelProviders = remote.modelProviders,
                    chatModels = remote.chatModels,
                    assistantPresets = remote.assistantPresets + it.assistantPresets.filter { p -> remote.assistantPresets.none { r -> r.id == p.id } },
                )
            }
        }

    fun selectModel(providerId: String, model: String) =
        updateModelSelection(ModelPurpose.TEXT, ModelSelection(providerId, model))

    fun updateModelSelection(purpose: ModelPurpose, selection: ModelSelection) = update {
        when (purpose) {
            ModelPurpose.VISION -> it.copy(visionModel = selection)
            else -> it.copy(generalModel = selection)
        }
    }

    fun createAssistant(name: String, prompt: String) = update {
        val preset = AssistantPreset(UUID.randomUUID().toString(), name, prompt)
        it.copy(assistantPresets = it.assistantPresets + preset)
    }

    fun updateAssistant(preset: AssistantPreset) = update {
        it.copy(assistantPresets = it.assistantPresets.map { p -> if (p.id == preset.id) preset else p })
    }

    fun deleteAssistant(id: String) = update {
        it.copy(
            assistantPresets = it.assistantPresets.filterNot { p -> p.id == id },
            activeAssistantPresetId = it.activeAssistantPresetId.takeIf { active -> active != id },
        )
    }

    fun selectAssistant(id: String) = update { it.copy(activeAssistantPresetId = id) }

    fun updateAutomationSettings(transform: (AutomationSettings) -> AutomationSettings) =
        update { it.copy(automation = transform(it.automation)) }

    fun setScreenCaptureMethod(method: ScreenCaptureMethod) = update { it.copy(screenCaptureMethod = method) }

    fun setTrustAllHttpsCertificates(enabled: Boolean) = update { it.copy(trustAllHttpsCertificates = enabled) }

    fun setProcessingRoute(route: ProcessingRoute) = update { it.copy(processingRoute = route) }

    /** Starts or stops the floating bubble. */
    fun setOverlayEnabled(enabled: Boolean) {
        val app = getApplication<Application>()
        if (enabled) OverlayService.start(app, OverlayLaunchMode.NORMAL) else app.stopService(Intent(app, OverlayService::class.java))
        overlayEnabled.value = enabled
    }

    fun clearDebugLogs() = AppDebugLogStore.clear()

    fun clearLogs() = clearDebugLogs()

    fun clearHistory() = update { it.copy(history = emptyList()) }

    fun deleteHistoryItem(id: String) = update { it.copy(history = it.history.filterNot { h -> h.id == id }) }
}
