/*
 * Adds one list row for the sections-per-day setting to an enclosing Column, handing the shared
 * state to SectionsPerDayTrailing as its trailing control.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.SettingsSectionContent(sectionsPerDay: MutableState<Int>) {
    ListItem(
        headlineContent = { Text("每天小节数") },
        trailingContent = { SectionsPerDayTrailing(sectionsPerDay) }
    )
}
