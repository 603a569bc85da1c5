/*
 * Builds one settings screen that either creates a new timetable or edits the current one, chosen
 * by whether timetableId is null. Each editable value lives in local Compose state seeded from
 * timetableData, and the two counts are kept as raw text that is parsed only when written. In edit
 * mode most dialogs write their change to TimetableStore straight away, and the save button writes
 * everything again. In new mode nothing reaches the store until the save confirmation runs its
 * chain of writes. WeekPickerDialog and the two private helpers supply the week slider, the
 * section-time summary and the weekday label.
 */
package `fun`.obdano.hanako.timetable.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `fun`.obdano.hanako.timetable.data.DisplayRules
import `fun`.obdano.hanako.timetable.data.SectionTime
import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.Timetable
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Serves both creating and editing. Store writes run in coroutines from rememberCoroutineScope, so
 * they belong to this composable's lifetime. onNavigateBack is the way out, and
 * onNavigateToSectionTimeSettings does nothing unless the caller passes a handler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimetableDataScreen(
    timetableData: TimetableData,
    timetableStore: TimetableStore,
    onNavigateBack: () -> Unit,
    onNavigateToSectionTimeSettings: () -> Unit = {},
    timetableId: String? = null,
) {
    val context = LocalContext.current
    // The scope is cancelled when the screen leaves composition, so a write launched here and
    // still running at that point does not finish.
    val scope = rememberCoroutineScope()

    // Edit mode: timetableId == null → create new, otherwise edit existing
    val isNewMode = timetableId == null

    // If editing, find the target timetable
    val editingTimetable = if (!isNewMode) {
        // In edit mode, an id with no match leaves editingTimetable null, so the name field starts
        // empty.
        timetableData.timetables.find { it.id == timetableId }
    } else null
    // The semester is the store's current one, picked by currentSemesterId and not by the
    // timetable id. When none matches, editingSemester is null and the start-date and week edits
    // are never written.
    val editingSemester = if (!isNewMode) {
        timetableData.semesters.find { it.id == timetableData.currentSemesterId }
    } else null

    // Timetable info (name)
    var timetableName by remember { mutableStateOf(editingTimetable?.name ?: "") }
    var showNameDialog by remember { mutableStateOf(false) }

    // remember has no keys, so each initial value is taken on first composition only; a later
    // change in timetableData does not reseed it. In new mode the start date begins as today.
    var semesterStartDate by remember { mutableStateOf(editingSemester?.startDate ?: LocalDate.now()) }
    var weekStartDay by remember {
        // The label is derived from the semester's start date. In new mode it reads "Monday" until
        // a date is picked, whatever weekday today is.
        mutableStateOf(editingSemester?.let { getWeekStartDayName(it) } ?: "Monday")
    }
    // New mode starts at week 1.
    var currentWeek by remember { mutableStateOf(editingSemester?.currentWeek ?: 1) }
    var showWeekPicker by remember { mutableStateOf(false) }
    var showStartDatePicker by remember { mutableStateOf(false) }

    val displayRules = timetableData.displayRules
    // The counts are held as text so the fields accept anything typed. Each write parses them with
    // toIntOrNull, so text such as "abc" never reaches the store as a number.
    var sectionsPerDay by remember { mutableStateOf(displayRules.sectionsPerDay.toString()) }
    var totalWeeks by remember { mutableStateOf(displayRules.totalWeeks.toString()) }

    // Each flag shows one dialog drawn after the Scaffold, and closing a dialog means clearing its
    // flag.
    var showSectionsDialog by remember { mutableStateOf(false) }
    var showWeeksDialog by remember { mutableStateOf(false) }
    var showSaveConfirm by remember { mutableStateOf(false) }

    // Zero content insets mean the Scaffold adds no system-bar padding of its own; innerPadding
    // then covers only the top bar.
    Scaffold(
        containerColor = Color(0xFFF5F5F7),
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            Column {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White),
                ) {
                    // In new mode the back arrow opens the save confirmation instead of leaving,
                    // just like the close button. Cancelling that dialog stays on this screen, so
                    // in new mode both on-screen exits pass through the save dialog.
                    CenterAlignedTopAppBar(
                        title = {
                            Text(
                                text = if (isNewMode) "新建课表" else "课表信息",
                                fontWeight = FontWeight.Bold,
                                fontSize = 17.sp,
                            )
                        },
                        navigationIcon = {
                            IconButton(
                                onClick = { if (isNewMode) showSaveConfirm = true else onNavigateBack() },
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "返回",
                                    tint = Color(0xFF007AFF),
                                    modifier = Modifier.size(22.dp),
                                )
                            }
                        },
                        actions = {
                            if (isNewMode) {
                                // The close icon never saves by itself; it only raises the
                                // confirmation dialog.
                                IconButton(onClick = {
                                    Log.d("TimetableData", "点击❌, 显示确认对话框")
                                    showSaveConfirm = true
                                }) {
                                    Icon(
                                        Icons.Filled.Close,
                                        contentDescription = "保存并退出",
                                        tint = Color(0xFF007AFF),
                                        modifier = Modifier.size(22.dp),
                                    )
                                }
                            } else {
                                // Edit-mode save writes three things: the name into the entry
                                // whose id matches, the start date and week into the current
                                // semester, and the parsed section and week counts into the
                                // display rules. Navigation follows once the writes return, since
                                // leaving cancels this screen's scope.
                                TextButton(
                                    onClick = {
                                        val updated = timetableData.timetables.map {
                                            // Only the entry whose id matches the edited timetable
                                            // gets the new name. Every other entry passes through
                                            // unchanged, and the whole list is written back.
                                            if (it.id == editingTimetable?.id) it.copy(name = timetableName) else it
                                        }
                                        scope.launch {
                                            timetableStore.updateTimetables(updated)
                                            // Without a current semester, the start date and week
                                            // picked on this screen are dropped at save time.
                                            if (editingSemester != null) {
                                                timetableStore.saveSemester(
                                                    editingSemester.copy(
                                                        startDate = semesterStartDate,
                                                        currentWeek = currentWeek,
                                                    ),
                                                )
                                            }
                                            // A section count that isn't a positive integer, or
                                            // week text that isn't an integer, keeps the stored
                                            // value instead of overwriting it.
                                            timetableStore.updateDisplayRules(
                                                displayRules.copy(
                                                    sectionsPerDay = sectionsPerDay.toIntOrNull()?.takeIf { it > 0 }
                                                        ?: displayRules.sectionsPerDay,
                                                    totalWeeks = totalWeeks.toIntOrNull()
                                                        ?: displayRules.totalWeeks,
                                                ),
                                            )
                                            // The display-rules copy is built from displayRules as
                                            // it was read in the last composition, so fields other
                                            // than the two counts keep those values.
                                            onNavigateBack()
                                        }
                                    },
                                ) {
                                    Text(
                                        "保存",
                                        style = MiuixTextStyles.body1,
                                        color = Color(0xFF007AFF),
                                    )
                                }
                            }
                        },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                            containerColor = Color.White,
                        ),
                    )
                }
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color(0xFFF5F5F7))
                .verticalScroll(rememberScrollState()),
        ) {
            // --- 基本信息 section ---
            SectionHeader("基本信息")

            // A card with no horizontal padding holds the name row.
            MiuixCard(paddingValues = PaddingValues(horizontal = 0.dp)) {
                // Tapping only opens the name dialog. The trailing text shows a placeholder while
                // the name is empty.
                SettingRow(
                    title = "课表名称",
                    subtitle = null,
                    onClick = { showNameDialog = true },
                    trailingText = if (timetableName.isNotEmpty()) timetableName else "点击填写",
                )
            }

            // --- 学期信息 section ---
            SectionHeader("学期信息")

            MiuixCard(paddingValues = PaddingValues(horizontal = 0.dp)) {
                // The date appears in ISO-8601 form from LocalDate.toString. Picking a new one
                // also recomputes the weekday label below.
                SettingRow(
                    title = "周次开始日",
                    subtitle = null,
                    onClick = { showStartDatePicker = true },
                    trailingText = semesterStartDate.toString(),
                )
                RowDivider()
                // Shows the current week as "第N周", where N comes from the local state and not from
                // the store.
                SettingRow(
                    title = "课表起始日",
                    subtitle = null,
                    onClick = { showWeekPicker = true },
                    trailingText = "第${currentWeek}周",
                )
                RowDivider()
                // Read-only row (onClick is null). It shows the weekday of the last picked start
                // date.
                SettingRow(
                    title = "开始日",
                    subtitle = null,
                    onClick = null,
                    trailingText = weekStartDay,
                )
            }

            // --- 显示设定 section ---
            SectionHeader("显示设定")

            MiuixCard(paddingValues = PaddingValues(horizontal = 0.dp)) {
                // Shows the raw typed text, not the parsed value, so an entry that isn't a number
                // still appears as entered.
                SettingRow(
                    title = "最大节数",
                    subtitle = null,
                    onClick = { showSectionsDialog = true },
                    trailingText = sectionsPerDay,
                )
                RowDivider()
                // Also shows raw text. Nothing on this screen checks the subtitle's condition
                // against existing weeks.
                SettingRow(
                    title = "设置总周数",
                    subtitle = "总周数在修改后启用，必须大于等于当前最大周数",
                    onClick = { showWeeksDialog = true },
                    trailingText = totalWeeks,
                )
                RowDivider()
                // Only the first section's time range is shown. It is read from timetableData and
                // not from local state, so it changes only when new data arrives from the caller.
                // Tapping leaves for the section-time screen.
                SettingRow(
                    title = "节课时间",
                    subtitle = null,
                    onClick = onNavigateToSectionTimeSettings,
                    trailingText = formatSectionTimes(timetableData.displayRules.sectionTimes),
                )
                RowDivider()
                // This row and the two below are read-only and read straight from the stored
                // display rules. A new timetable sets all three flags to false.
                SettingRow(
                    title = "显示周六",
                    subtitle = null,
                    onClick = null,
                    trailingText = if (timetableData.displayRules.showSaturday) "是" else "否",
                )
                RowDivider()
                SettingRow(
                    title = "显示周日",
                    subtitle = null,
                    onClick = null,
                    trailingText = if (timetableData.displayRules.showSunday) "是" else "否",
                )
                RowDivider()
                SettingRow(
                    title = "显示非本周课程",
                    subtitle = "仅显示本学期的课程",
                    onClick = null,
                    trailingText = if (timetableData.displayRules.showNonCurrentWeekCourses) "是" else "否",
                )
            }

            // Bottom spacing so the last card does not sit flush against the end of the scroll
            // area.
            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    // --- Name dialog ---
    if (showNameDialog) {
        // Typing writes into timetableName directly, so "取消" closes without restoring the earlier
        // name. Only "确定" trims it, and in edit mode the name is stored only by the save button.
        AlertDialog(
            onDismissRequest = { showNameDialog = false },
            title = { Text("课表名称") },
            text = {
                TextField(
                    value = timetableName,
                    onValueChange = { timetableName = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("名称") },
                )
            },
            dismissButton = {
                TextButton(onClick = { showNameDialog = false }) {
                    Text("取消")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    timetableName = timetableName.trim()
                    showNameDialog = false
                }) {
                    Text("确定")
                }
            },
        )
    }

    // --- Save confirm dialog ---
    if (showSaveConfirm) {
        // Logged during composition, so it repeats on every recomposition while the dialog is up.
        Log.d("TimetableData", "确认对话框显示, showSaveConfirm=true")
        // On confirm, a blank or whitespace-only name becomes "未命名课表". A random UUID becomes the
        // timetable id and is reused for setCurrentTimetable. The twelve default times pair two
        // sections per hour from 08:00: i=0 and i=1 give 08:00-09:00, i=2 gives 09:00-10:00, and
        // i=11 gives 13:00-14:00. Week text that isn't an integer falls back to 20, and a section
        // count that isn't a positive integer falls back to 12.
        AlertDialog(
            onDismissRequest = { showSaveConfirm = false },
            title = { Text("保存课表") },
            text = { Text("是否保存课表「$timetableName」？") },
            dismissButton = {
                TextButton(onClick = { showSaveConfirm = false }) {
                    // Cancel only hides the dialog and keeps everything typed so far.
                    Text("取消")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val name = timetableName.trim().ifEmpty { "未命名课表" }
                    val id = UUID.randomUUID().toString()
                    val defaultSections = 12
                    val sectionTimes = List(defaultSections) { i ->
                        SectionTime(
                            section = i + 1,
                            startTime = "%02d:00".format(i / 2 + 8),
                            endTime = "%02d:00".format(i / 2 + 9),
                        )
                    }
                    val newTimetable = Timetable(
                        id = id,
                        name = name,
                        displayRules = DisplayRules(
                            totalWeeks = totalWeeks.toIntOrNull() ?: 20,
                            sectionsPerDay = sectionsPerDay.toIntOrNull()?.takeIf { it > 0 } ?: 12,
                            sectionTimes = sectionTimes,
                            showSaturday = false,
                            showSunday = false,
                            showNonCurrentWeekCourses = false,
                        ),
                    )
                    val newSemester = Semester(
                        id = UUID.randomUUID().toString(),
                        startDate = semesterStartDate,
                        currentWeek = currentWeek,
                    )
                    Log.d("TimetableData", "Step1: creating timetable id=$id name=$name")
                    scope.launch {
                        // Steps run in this order: the timetable and semester are stored first,
                        // and only then made current; the typed counts reach the shared display
                        // rules last, so the new semester takes the week count. The dialog closes
                        // and navigation happens only after all five writes finish, so the dialog
                        // stays visible while they run.
                        timetableStore.saveTimetable(newTimetable)
                        Log.d("TimetableData", "Step2: timetable saved")
                        timetableStore.saveSemester(newSemester)
                        Log.d("TimetableData", "Step3: semester saved")
                        timetableStore.setCurrentSemester(newSemester.id)
                        Log.d("TimetableData", "Step4: current semester set")
                        timetableStore.setCurrentTimetable(id)
                        Log.d("TimetableData", "Step5: current timetable set, id=$id")
                        // Only the two counts come from the new timetable. Section times and show
                        // flags are copied from the shared rules read at composition, not from the
                        // twelve defaults just built.
                        timetableStore.updateDisplayRules(
                            displayRules.copy(
                                sectionsPerDay = newTimetable.displayRules.sectionsPerDay,
                                totalWeeks = newTimetable.displayRules.totalWeeks,
                            ),
                        )
                        // The flag is cleared from inside the coroutine, after every write has
                        // returned.
                        showSaveConfirm = false
                        onNavigateBack()
                        Log.d("TimetableData", "Step6: navigated back")
                    }
                }) {
                    Text("保存", color = Color(0xFF007AFF))
                }
            },
        )
    }

    // --- Sections per day dialog ---
    if (showSectionsDialog) {
        // Typed text goes straight into sectionsPerDay, so cancelling still leaves the edit in
        // place for the next save.
        AlertDialog(
            onDismissRequest = { showSectionsDialog = false },
            title = { Text("最大节数") },
            text = {
                TextField(
                    value = sectionsPerDay,
                    onValueChange = { sectionsPerDay = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("一天最多节数") },
                )
            },
            dismissButton = {
                TextButton(onClick = { showSectionsDialog = false }) {
                    Text("取消")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    // Text that isn't a positive integer counts as the default 12.
                    val count = sectionsPerDay.toIntOrNull()?.takeIf { it > 0 } ?: 12
                    val existingTimes = displayRules.sectionTimes
                    val newSectionTimes = List(count) { i ->
                        existingTimes.getOrNull(i) ?: SectionTime(
                            section = i + 1,
                            startTime = "%02d:00".format(i / 2 + 8),
                            endTime = "%02d:00".format(i / 2 + 9),
                        )
                    }
                    // In new mode the shared display rules wait for the save confirmation.
                    if (!isNewMode) {
                        scope.launch {
                            // Stored times are kept by index, and only the missing ones get
                            // default hour slots. With 10 stored times and a count of 12, indexes
                            // 10 and 11 become 13:00-14:00. With a count of 8, the list is cut to
                            // the first 8.
                            timetableStore.updateDisplayRules(
                                displayRules.copy(
                                    sectionsPerDay = count,
                                    sectionTimes = newSectionTimes,
                                ),
                            )
                        }
                    }
                    showSectionsDialog = false
                }) {
                    Text("确定")
                }
            },
        )
    }

    // --- Total weeks dialog ---
    if (showWeeksDialog) {
        // Typed text goes straight into totalWeeks, which also sets the week slider's upper bound
        // once confirmed or cancelled.
        AlertDialog(
            onDismissRequest = { showWeeksDialog = false },
            title = { Text("设置总周数") },
            text = {
                TextField(
                    value = totalWeeks,
                    onValueChange = { totalWeeks = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("总周数") },
                )
            },
            dismissButton = {
                TextButton(onClick = { showWeeksDialog = false }) {
                    Text("取消")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val weeks = totalWeeks.toIntOrNull() ?: 20
                    if (!isNewMode) {
                        scope.launch {
                            // Text that isn't an integer writes 20, while the field keeps showing
                            // the typed text.
                            timetableStore.updateDisplayRules(
                                displayRules.copy(totalWeeks = weeks),
                            )
                        }
                    }
                    showWeeksDialog = false
                }) {
                    Text("确定")
                }
            },
        )
    }

    // --- Week picker dialog ---
    if (showWeekPicker) {
        // The slider's upper bound comes from the text field as currently typed, falling back to
        // 20 when that isn't a positive integer, not from the stored display rules.
        val totalWeeksInt = totalWeeks.toIntOrNull()?.takeIf { it > 0 } ?: 20
        // Choosing a week updates local state first. In edit mode it also launches a store call
        // with the possibly null editingSemester.
        WeekPickerDialog(
            currentWeek = currentWeek,
            totalWeeks = totalWeeksInt,
            onDismiss = { showWeekPicker = false },
            onWeekSelected = { week ->
                currentWeek = week
                if (!isNewMode) {
                    // setCurrentWeek is called with the semester as read at composition; the edit
                    // save later writes currentWeek again through saveSemester.
                    scope.launch { setCurrentWeek(editingSemester, timetableStore, week) }
                }
                showWeekPicker = false
            },
        )
    }

    // --- Start date picker dialog ---
    if (showStartDatePicker) {
        // The picker opens on the current local start date.
        CommonDatePickerDialog(
            selectedDate = semesterStartDate,
            onDismiss = { showStartDatePicker = false },
            onDateSelected = { date ->
                semesterStartDate = date
                weekStartDay = when (date.dayOfWeek) {
                    // Same weekday-to-name mapping as getWeekStartDayName, so a picked date and a
                    // loaded semester show the same label.
                    DayOfWeek.MONDAY -> "Monday"
                    DayOfWeek.TUESDAY -> "Tuesday"
                    DayOfWeek.WEDNESDAY -> "Wednesday"
                    DayOfWeek.THURSDAY -> "Thursday"
                    DayOfWeek.FRIDAY -> "Friday"
                    DayOfWeek.SATURDAY -> "Saturday"
                    DayOfWeek.SUNDAY -> "Sunday"
                }
                if (!isNewMode) {
                    // In edit mode the new start date is saved at once. The save button writes it
                    // again together with the week.
                    scope.launch {
                        if (editingSemester != null) {
                            // Only startDate changes here. The week stays as it was in the
                            // semester read at composition.
                            timetableStore.saveSemester(editingSemester.copy(startDate = date))
                        }
                    }
                }
                showStartDatePicker = false
            },
        )
    }
}

/**
 * Shows a slider from week 1 to totalWeeks and returns the chosen week only on confirm. Dismissing
 * or cancelling reports nothing back. The caller keeps totalWeeks at 1 or more.
 */
@Composable
private fun WeekPickerDialog(
    currentWeek: Int,
    totalWeeks: Int,
    onDismiss: () -> Unit,
    onWeekSelected: (Int) -> Unit,
) {
    // Seeded from currentWeek when the dialog enters composition. The dialog leaves composition
    // when hidden, so each opening starts again from the caller's week.
    var selectedWeek by remember { mutableStateOf(currentWeek) }

    // Dragging changes only selectedWeek; the caller's state changes on confirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择当前周") },
        text = {
            Column {
                // Shows the week currently under the slider thumb, updating as it is dragged.
                Text(
                    text = "第${selectedWeek}周",
                    style = MiuixTextStyles.title1,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF007AFF),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                Spacer(modifier = Modifier.height(12.dp))
                // With steps set to totalWeeks - 2, the slider stops only at whole numbers. For 20
                // weeks that is 18 steps, giving the 20 positions 1 through 20, so toInt loses
                // nothing. With 1 week, the range is 1..1 and steps is clamped to 0.
                Slider(
                    value = selectedWeek.toFloat(),
                    onValueChange = { selectedWeek = it.toInt() },
                    valueRange = 1f..totalWeeks.toFloat(),
                    steps = (totalWeeks - 2).coerceAtLeast(0),
                )
                // The end labels mirror the slider's range.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("1", style = MiuixTextStyles.body2, color = Color(0xFF999999))
                    Text(
                        "$totalWeeks",
                        style = MiuixTextStyles.body2,
                        color = Color(0xFF999999),
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        confirmButton = {
            TextButton(onClick = { onWeekSelected(selectedWeek) }) {
                // Returns the week under the thumb. The caller both stores it and closes the
                // dialog.
                Text("确定")
            }
        },
    )
}

/**
 * Summarises section times as the first entry's range, for example "08:00-09:00". An empty list
 * gives an empty string, so the row shows no trailing text.
 */
private fun formatSectionTimes(sectionTimes: List<SectionTime>): String {
    if (sectionTimes.isEmpty()) return ""
    val first = sectionTimes.first()
    return "${first.startTime}-${first.endTime}"
}

/**
 * Maps the start date's weekday to its English name. The when covers all seven DayOfWeek values,
 * so no else branch is needed.
 */
private fun getWeekStartDayName(semester: Semester): String {
    return when (semester.startDate.dayOfWeek) {
        DayOfWeek.MONDAY -> "Monday"
        DayOfWeek.TUESDAY -> "Tuesday"
        DayOfWeek.WEDNESDAY -> "Wednesday"
        DayOfWeek.THURSDAY -> "Thursday"
        DayOfWeek.FRIDAY -> "Friday"
        DayOfWeek.SATURDAY -> "Saturday"
        DayOfWeek.SUNDAY -> "Sunday"
    }
}
