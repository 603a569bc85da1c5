/*
 * Supplies the debug-log navigation destination, handing the screen the view model's clearLogs
 * action.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

fun debugLogDestination(
    viewModel: MainViewModel
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { backStackEntry ->
    val onClear = remember(viewModel) { viewModel::clearLogs }
    DebugLogScreen(onClear)
}
