/*
 * Renders one lazy-list row per timetable as a card, highlighting the current timetable and
 * forwarding clicks on the others to the switch callback.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import `fun`.obdano.hanako.timetable.data.Timetable

internal class TimetableSwitchItem(
  private val timetables: List<Timetable>,
  private val currentTimetableId: String,
  private val onSwitchTimetable: (String) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // index must be within the bounds of timetables, or this lookup throws.
    val timetable = timetables[index]
    val isSelected = timetable.id == currentTimetableId
    // Selecting the already active timetable does nothing
    val onClick = {
      if (!isSelected) {
        onSwitchTimetable(timetable.id)
      }
    }
    TimetableCard(
      timetable = timetable,
      isSelected = isSelected,
      onClick = onClick,
    )
  }
}
