/*
 * Shows provider settings from the current settings snapshot. Choosing a provider navigates to its
 * detail route, which is built from the provider id.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AppSettings

@Composable
internal fun ProviderRouteContent(
    navController: NavHostController,
    settingsState: State<AppSettings>,
) {
    val settings = settingsState.value
    ProviderSettingsScreen(
        settings,
        { providerId ->
            navController.navigate(providerDetailRoute(providerId))
        },
    )
}
