/*
 * Renders a settings screen for a timetable's display rules: sections per day, total weeks,
 * current week, week start day and weekend visibility. Edits live only in local Compose state
 * seeded from displayRules, so leaving with the back arrow discards them. Save copies the edited
 * values into the rules, writes them into a timetable snapshot through TimetableStore, calls
 * setCurrentWeek when the week changed, and then navigates back. SettingsSection gives each group
 * of controls a titled card.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import `fun`.obdano.hanako.timetable.data.DisplayRules
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DisplayRulesScreen(
    displayRules: DisplayRules,
    timetableStore: TimetableStore,
    onNavigateBack: () -> Unit,
    timetableData: TimetableData? = null
) {
    // This scope belongs to the composition, so the save coroutine launched from the Save button
    // is cancelled if the screen leaves composition first.
    val coroutineScope = rememberCoroutineScope()

    // remember has no key, so these values are read from displayRules only on first composition
    // and are not reset if a different displayRules arrives later.
    var sectionsPerDay by remember { mutableStateOf(displayRules.sectionsPerDay) }
    var totalWeeks by remember { mutableStateOf(displayRules.totalWeeks) }
    var currentWeek by remember { mutableStateOf(displayRules.currentWeek) }
    var weekStartDay by remember { mutableStateOf(displayRules.weekStartDay) }
    var showWeekend by remember { mutableStateOf(displayRules.showWeekend) }

    // Zero contentWindowInsets stops the Scaffold from adding system-bar insets, so paddingValues
    // reflects only the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.DISPLAY_RULES) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = AppStrings.BACK
                        )
                    }
                },
                actions = {
                    TextButton(onClick = {
                        coroutineScope.launch {
                            // copy keeps every other field of the incoming displayRules and
                            // replaces only the five edited ones.
                            val updatedDisplayRules = displayRules.copy(
                                sectionsPerDay = sectionsPerDay,
                                totalWeeks = totalWeeks,
                                currentWeek = currentWeek,
                                weekStartDay = weekStartDay,
                                showWeekend = showWeekend
                            )
                            // With no timetableData passed, this waits for the store's first
                            // emission and overwrites displayRules on that snapshot (with the
                            // settings and semester fields the week view reads).
                            val currentData = timetableData ?: timetableStore.timetableDataFlow.first()
                            // The whole snapshot is written back, with only displayRules replaced.
                            timetableStore.saveTimetableData(
                                currentData.copy(displayRules = updatedDisplayRules)
                            )
                            // The comparison is against the displayRules parameter, not the value
                            // just saved. find yields null when no semester's id equals
                            // currentSemesterId, and that null is passed to setCurrentWeek as it
                            // is.
                            if (currentWeek != displayRules.currentWeek) setCurrentWeek(
                                currentData.semesters.find { it.id == currentData.currentSemesterId }, timetableStore, currentWeek)
                            // Navigation sits at the end of the same coroutine, so it runs only
                            // after the save and any setCurrentWeek call have returned.
                            onNavigateBack()
                        }
                    }) {
                        Text(AppStrings.SAVE)
                    }
                }
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // 节次设置
            SettingsSection(title = "节次设置") {
                // The setter writes straight to local state, and the value is kept only when Save
                // is pressed.
                SectionsPerDaySetting(
                    sectionsPerDay = sectionsPerDay,
                    onSectionsPerDayChange = { sectionsPerDay = it }
                )
            }

            // 周次设置
            SettingsSection(title = "周次设置") {
                // Shrinking the total pulls currentWeek down with it, for example currentWeek 18
                // with a new total of 16 becomes 16, so the current week never ends up past the
                // last week through this path.
                TotalWeeksSetting(
                    totalWeeks = totalWeeks,
                    currentWeek = currentWeek,
                    onTotalWeeksChange = { newTotal ->
                        totalWeeks = newTotal
                        if (currentWeek > newTotal) currentWeek = newTotal
                    },
                    onCurrentWeekChange = { currentWeek = it }
                )
            }

            // 日期设置
            SettingsSection(title = "日期设置") {
                // Both the start day and the weekend toggle only update local state until Save is
                // pressed.
                DateSettings(
                    weekStartDay = weekStartDay,
                    showWeekend = showWeekend,
                    onWeekStartDayChange = { weekStartDay = it },
                    onShowWeekendChange = { showWeekend = it }
                )
            }
        }
    }
}

/**
 * 设置区域卡片
 */
@Composable
private fun SettingsSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // The title sits above the card and outside it, with 8dp between them.
    Column {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // The container uses the theme's surface color instead of the Card default.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            // Wrapping content in a Column provides the ColumnScope receiver that the content
            // lambda is declared with, so callers stack their settings rows vertically.
            Column { content() }
        }
    }
}
