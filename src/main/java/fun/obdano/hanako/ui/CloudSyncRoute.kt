/*
 * Shows the cloud sync screen. It passes in the timetable store, the optional auth repository and
 * the current timetable snapshot, and its back action pops the navigation stack.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.CloudSyncScreen

class CloudSyncRoute(
  private val navController: NavHostController,
  private val authRepository: AuthRepository?,
  private val timetableStore: TimetableStore,
  private val timetableData: State<TimetableData>,
) {
  @Composable
  fun Content(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // Reading timetableData.value here makes the screen recompose with each new snapshot. remember
    // keeps the same back lambda across recompositions until navController changes.
    CloudSyncScreen(
      onBack = remember(navController) { { navController.popBackStack() } },
      authRepository = authRepository,
      timetableStore = timetableStore,
      timetableData = timetableData.value,
    )
  }
}
