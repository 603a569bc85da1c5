/*
 * Copies each emitted settings value into the overlay UI state, where the capture classes read the
 * screen capture method from it.
 */
package `fun`.obdano.hanako.overlay

import `fun`.obdano.hanako.data.AppSettings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.getAndUpdate

/** Mirrors app settings into the overlay UI state. */
internal class SettingsCollector(
    private val viewModel: OverlayViewModel,
) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        viewModel._uiState.getAndUpdate { it.copy(settings = settings) }
    }
}
