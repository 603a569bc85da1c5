/*
 * Opens the timetable data editor for the id in the navigation argument. The id "new" switches to
 * create mode and is passed on as a null id. Back navigation pops the stack and logs the result.
 */
package `fun`.obdano.hanako.ui

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.ui.TimetableDataScreen

class TimetableDataRoute(
  private val timetableStore: TimetableStore,
  private val navController: NavHostController,
  private val timetableData: State<TimetableData>,
) {
  @Composable
  fun Content(
    animatedScope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // This is null when the entry has no arguments or no "timetableId" key. In that case isNewMode
    // is false and null is also passed as the id.
    val currentTimetableId = entry.arguments?.getString("timetableId")
    // TimetableSettingsRoute navigates to "timetable_data/new" when it has no id, so this value
    // marks create mode.
    val isNewMode = currentTimetableId == "new"
    // This runs on every composition, not only on the first visit.
    Log.d("HanakoApp", "TimetableData composable: timetableId=$currentTimetableId, isNewMode=$isNewMode")
    TimetableDataScreen(
      timetableData = timetableData.value,
      timetableStore = timetableStore,
      onNavigateBack = {
        Log.d("HanakoApp", "onNavigateBack called, popping back stack")
        val result = navController.popBackStack()
        Log.d("HanakoApp", "popBackStack result=$result")
      },
      onNavigateToSectionTimeSettings = { navController.navigate("section_time_settings") },
      timetableId = if (isNewMode) null else currentTimetableId,
    )
  }
}
