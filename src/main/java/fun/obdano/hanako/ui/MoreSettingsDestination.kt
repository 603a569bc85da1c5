/*
 * Shows the more-settings screen from the current AppSettings and sends each change back to the
 * view model. Reading settings.value inside the composable makes the screen recompose whenever
 * settings change.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import `fun`.obdano.hanako.data.AppSettings

internal class MoreSettingsDestination(
    private val viewModel: MainViewModel,
    private val settings: State<AppSettings>
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        MoreSettingsScreen(
            automationSettings = settings.value.automation,
            selectedMethod = settings.value.screenCaptureMethod,
            trustAllHttpsCertificates = settings.value.trustAllHttpsCertificates,
            onToggleCompletionNotification = remember(viewModel) {
                { enabled -> viewModel.updateAutomationSettings { it.copy(completionNotificationEnabled = enabled) } }
            },
            onUpdateTimeoutSeconds = remember(viewModel) {
                { seconds -> viewModel.updateAutomationSettings { it.copy(autoModeTimeoutSeconds = seconds) } }
            },
            onSelectMethod = remember(viewModel) { viewModel::setScreenCaptureMethod },
            onToggleTrustAllHttpsCertificates = remember(viewModel) { viewModel::setTrustAllHttpsCertificates }
        )
    }
}
