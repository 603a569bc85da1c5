/*
 * Shows the history list from current settings and wires clear and delete to the view model.
 * Choosing an entry navigates to the detail route built from its id.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import `fun`.obdano.hanako.data.AppSettings

@Composable
internal fun HistoryRouteContent(
    viewModel: MainViewModel,
    navController: NavHostController,
    settingsState: State<AppSettings>,
) {
    val settings = settingsState.value
    HistorySubScreen(
        settings,
        viewModel::clearHistory,
        viewModel::deleteHistoryItem,
        { historyId ->
            navController.navigate(historyDetailRoute(historyId))
        },
    )
}
