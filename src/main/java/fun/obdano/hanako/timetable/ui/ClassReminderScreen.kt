/*
 * Settings page for class reminders: an on/off switch, and while it is on, a choice of 5, 10, 15
 * or 30 minutes' lead time. The screen builds its own TimetableStore and reads settings from its
 * flow. Each control writes a copy of the last emitted settings back through updateSettings, and
 * the page redraws when the flow emits again.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.launch

/**
 * 上课提醒: the reminder switch and lead time kept in the timetable settings. The route hands in
 * only the back action, so the screen reads the store itself.
 */
@Composable
fun ClassReminderScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { TimetableStore(context.applicationContext) }
    // Starts as null, so the page body stays empty until the store's first emission.
    val data by store.timetableData.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    val settings = data?.settings

    SettingsPage(title = "上课提醒", onBack = onBack) {
        if (settings != null) {
            MiuixCard(PaddingValues(top = 16.dp)) {
                ListItem(
                    headlineContent = { Text("开启上课提醒") },
                    trailingContent = {
                        Switch(
                            checked = settings.enableReminder,
                            onCheckedChange = { on -> scope.launch { store.updateSettings(settings.copy(enableReminder = on)) } }
                        )
                    }
                )
                // Lead-time chips show only while reminders are on; the chosen minutes stay stored
                // while the switch is off.
                if (settings.enableReminder) {
                    RowDivider()
                    Text("提前提醒", Modifier.padding(start = 16.dp, top = 12.dp), style = MiuixTextStyles.body1)
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only these four values have chips, so a stored value outside them leaves
                        // no chip selected.
                        listOf(5, 10, 15, 30).forEach { minutes ->
                            FilterChip(
                                selected = settings.defaultReminderMinutes == minutes,
                                onClick = { scope.launch { store.updateSettings(settings.copy(defaultReminderMinutes = minutes)) } },
                                label = { Text("$minutes 分钟") }
                            )
                        }
                    }
                }
            }
        }
    }
}
