/*
 * Shows a provider's details when the providerId argument matches a provider in the current
 * settings. Otherwise it pops the back stack.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AppSettings

internal class ProviderDetailDestination(
    private val navController: NavHostController,
    private val settings: State<AppSettings>
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val providerId = entry.arguments?.getString("providerId")
        val provider = settings.value.providers.find { it.id == providerId }
        if (provider != null) {
            ProviderDetailScreen(provider = provider)
        } else {
            // The Unit key makes the pop run once while this branch stays in composition, not on
            // every recomposition.
            LaunchedEffect(Unit) {
                navController.popBackStack()
            }
        }
    }
}
