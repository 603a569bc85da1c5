/*
 * Shows one history entry by matching the route's historyId against the current settings' history
 * list.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import `fun`.obdano.hanako.data.AppSettings

@Composable
internal fun HistoryDetailRouteContent(
    entry: NavBackStackEntry,
    settingsState: State<AppSettings>,
) {
    val historyId = entry.arguments?.getString("historyId")
    // This is null when the argument is missing or no id matches, and the screen receives that
    // null.
    val item = settingsState.value.history.find { it.id == historyId }
    HistoryDetailScreen(item)
}
