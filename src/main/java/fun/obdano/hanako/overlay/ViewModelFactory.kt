/*
 * Builds the overlay view model whatever class is requested, wiring in the container's settings
 * repository and a processing pipeline that uses the container's LLM client.
 */
package `fun`.obdano.hanako.overlay

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import `fun`.obdano.hanako.AppContainer
import `fun`.obdano.hanako.data.AuthRepository

class ViewModelFactory(
    private val appContext: Context,
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return OverlayViewModel(
            appContext = appContext,
            settingsRepository = container.settingsRepository,
            pipeline = ProcessingPipeline(
                appContext = appContext,
                apiClient = container.unifiedLLMClient,
                tokenProvider = { AuthRepository.getInstance(appContext).token },
            ),
        ) as T
    }
}
