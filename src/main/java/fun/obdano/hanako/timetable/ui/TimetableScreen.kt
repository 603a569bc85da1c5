/*
 * Builds the main timetable screen: a pager with one page per semester week, a header and day bar,
 * and the dialogs and bottom sheets those open. TimetableScreen owns all screen state as
 * remembered MutableState values and hands them to TimetableScreenBody, whose pages and buttons
 * flip the flags. The dialogs and sheets declared after the body then appear when their flag is
 * set. WeekView and DayView lay out one week's courses from TimetableData, CourseCell draws a
 * single course, and sectionTimesOf picks the section start times both views print. Import, share
 * and switch actions run in the screen's coroutine scope.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import compose.icons.FeatherIcons
import compose.icons.feathericons.BookOpen
import compose.icons.feathericons.Calendar
import compose.icons.feathericons.ChevronLeft
import compose.icons.feathericons.ChevronRight
import compose.icons.feathericons.Clock
import compose.icons.feathericons.Columns
import compose.icons.feathericons.Copy
import compose.icons.feathericons.Download
import compose.icons.feathericons.Edit2
import compose.icons.feathericons.FileText
import compose.icons.feathericons.HelpCircle
import compose.icons.feathericons.Info
import compose.icons.feathericons.Layers
import compose.icons.feathericons.List
import compose.icons.feathericons.Menu
import compose.icons.feathericons.Plus
import compose.icons.feathericons.Settings
import compose.icons.feathericons.Share2
import compose.icons.feathericons.Sliders
import compose.icons.feathericons.Upload
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.AppearanceSettings
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.Timetable
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableImporter
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.data.ViewMode
import `fun`.obdano.hanako.timetable.data.getDayOfWeekName
import `fun`.obdano.hanako.timetable.data.isActiveInWeek
import `fun`.obdano.hanako.timetable.data.toComposeColor
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * 课表主页：按周翻页的课表、日期栏、导入/分享菜单、功能面板，以及课程详情与编辑的底部弹层。
 * onCourseClick 打开课程编辑页（null 为新建），onCourseDetail 打开课程详情页。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimetableScreen(
    timetableData: TimetableData,
    timetableStore: TimetableStore,
    onCourseClick: (Course?) -> Unit,
    onCourseDetail: (Course) -> Unit,
    onSemesterSettings: () -> Unit,
    onTimetableSettings: () -> Unit,
    onGlobalSettings: () -> Unit,
    onAddedCourses: () -> Unit,
    onSectionTimeSettings: () -> Unit,
    onSchoolSelect: () -> Unit,
    onTimetableManager: () -> Unit,
    onTimetableDataEdit: (String?) -> Unit,
    onFaq: () -> Unit,
    onAbout: () -> Unit,
    authRepository: AuthRepository?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // When currentSemesterId matches no semester, a default Semester is used and remembered, so
    // the same object is reused across recompositions.
    val currentSemester = timetableData.semesters.find { it.id == timetableData.currentSemesterId }
        ?: remember { Semester() }
    // A semester with totalWeeks of 0 or less still yields one page, so the pager and the coerceIn
    // below always have a valid range.
    val totalWeeks = currentSemester.totalWeeks.coerceAtLeast(1)
    // Clamps the stored week into 1..totalWeeks. With 20 weeks, a stored week of 25 shows week 20
    // and a week of 0 shows week 1.
    val currentWeek = currentSemester.currentWeek.coerceIn(1, totalWeeks)
    // Pages are zero-based, so week n is page n - 1. initialPage only counts when the pager state
    // is first created.
    val pagerState = rememberPagerState(initialPage = currentWeek - 1) { totalWeeks }
    // The stored data arrives after the first frame: turn to the current week once it is known.
    LaunchedEffect(currentWeek) { ScrollToWeekAction(pagerState, currentWeek)() }
    // Derived from the pager rather than stored, so every page change reaches all readers of the
    // displayed week; page 0 reads as week 1.
    val displayedWeek = remember { derivedStateOf { pagerState.currentPage + 1 } }
    // Starts on today's ISO day number, Monday 1 through Sunday 7, the same 1..7 day indexes the
    // day bar and views use.
    val selectedDay = remember { mutableStateOf(LocalDate.now().dayOfWeek.value) }
    // Seeded once from the default view mode; later changes to that setting do not reset a screen
    // that is already showing.
    val viewMode = remember { mutableStateOf(timetableData.settings.defaultViewMode) }
    val showImportMenu = remember { mutableStateOf(false) }
    val showShareMenu = remember { mutableStateOf(false) }
    val showShareCodeDialog = remember { mutableStateOf(false) }
    val shareCode = remember { mutableStateOf("") }
    // Holds the code typed in the share-code dialog. Nothing here clears it, so reopening the
    // dialog shows the last entry.
    val importCode = remember { mutableStateOf("") }
    val showShareTimetableDialog = remember { mutableStateOf(false) }
    val showBottomSheet = remember { mutableStateOf(false) }
    val detailCourse = remember { mutableStateOf<Course?>(null) }
    val showCourseDetailSheet = remember { mutableStateOf(false) }
    val editingCourse = remember { mutableStateOf<Course?>(null) }
    val isNewCourse = remember { mutableStateOf(false) }
    val showCourseEditSheet = remember { mutableStateOf(false) }
    // These four states carry an import result from importTimetableFile or ImportShareCodeAction
    // to the result dialog further down; the actions receive them as parameters.
    val importSuccess = remember { mutableStateOf(false) }
    val importMessage = remember { mutableStateOf("") }
    val importCourseCount = remember { mutableStateOf(0) }
    val showImportResultDialog = remember { mutableStateOf(false) }
    // GetContent opens the system content picker. The callback gets null when the user backs out,
    // and then nothing is imported.
    val fileImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // A new TimetableImporter is made for each picked file, bound to the current context.
            importTimetableFile(TimetableImporter(context), uri, timetableStore, importSuccess, importMessage, importCourseCount, showImportResultDialog)
        }
    }
    val backgroundUri = timetableData.appearance.backgroundImageUri

    Box(Modifier.fillMaxSize()) {
        // A null or empty URI draws no image. Otherwise the picture is cropped to fill the screen
        // and faded by backgroundOpacity, and the body is drawn over it.
        if (!backgroundUri.isNullOrEmpty()) {
            AsyncImage(
                model = backgroundUri, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().alpha(timetableData.appearance.backgroundOpacity)
            )
        }
        // The body receives the state holders and writes them to open menus, dialogs and sheets.
        // Everything declared after this Box is composed over it only while its own flag is set.
        // Status bar insets are passed in as padding.
        TimetableScreenBody(
            padding = WindowInsets.statusBars.asPaddingValues(),
            backgroundUri = backgroundUri,
            currentWeek = currentWeek,
            currentSemester = currentSemester,
            totalWeeks = totalWeeks,
            scope = scope,
            pagerState = pagerState,
            fileImportLauncher = fileImportLauncher,
            authRepository = authRepository,
            context = context,
            timetableData = timetableData,
            onNavigateToSchoolSelect = { showImportMenu.value = false; onSchoolSelect() },
            displayedWeek = displayedWeek,
            selectedDay = selectedDay,
            onNavigateToCourseEdit = onCourseClick,
            showImportMenu = showImportMenu,
            showShareCodeDialog = showShareCodeDialog,
            shareCode = shareCode,
            showShareTimetableDialog = showShareTimetableDialog,
            showShareMenu = showShareMenu,
            showBottomSheet = showBottomSheet,
            viewMode = viewMode,
            detailCourse = detailCourse,
            showCourseDetailSheet = showCourseDetailSheet,
            editingCourse = editingCourse,
            isNewCourse = isNewCourse,
            showCourseEditSheet = showCourseEditSheet
        )
    }

    // 口令导入
    if (showShareCodeDialog.value) {
        // Confirm stays disabled until the code has a non-blank character. Every edit is trimmed,
        // so surrounding spaces in a pasted code are dropped, and a typed trailing space vanishes
        // at once.
        AlertDialog(
            onDismissRequest = { showShareCodeDialog.value = false },
            title = TimetableScreenStaticContent.shareCodeImportText,
            text = {
                OutlinedTextField(
                    value = importCode.value, onValueChange = { importCode.value = it.trim() },
                    placeholder = TimetableScreenStaticContent.shareCodePlaceholder, singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // ImportShareCodeAction is built with the typed code and the result
                            // states and invoked at once inside the coroutine. The confirm click
                            // does not close this dialog itself; it only hands showShareCodeDialog
                            // to the action.
                            ImportShareCodeAction(
                                authRepository, importCode.value, importSuccess, importMessage, importCourseCount,
                                showImportResultDialog, showShareCodeDialog, timetableStore
                            )()
                        }
                    },
                    enabled = importCode.value.isNotBlank()
                ) { TimetableScreenStaticContent.importText() }
            },
            dismissButton = { TextButton(onClick = { showShareCodeDialog.value = false }) { TimetableScreenStaticContent.cancelText() } }
        )
    }

    // 生成的分享口令
    if (showShareTimetableDialog.value) {
        AlertDialog(
            onDismissRequest = { showShareTimetableDialog.value = false },
            title = TimetableScreenStaticContent.shareCodeTitle,
            text = {
                Column {
                    // ShareCodeRow is given the code and a copy callback, and its result is
                    // invoked to draw the row.
                    ShareCodeRow(shareCode.value) {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Copying puts the code on the system clipboard as plain text labelled
                        // share_code, then confirms with a short toast.
                        clipboard.setPrimaryClip(ClipData.newPlainText("share_code", shareCode.value))
                        Toast.makeText(context, "口令已复制", Toast.LENGTH_SHORT).show()
                    }()
                    Text("好友在「导入 → 口令导入」中输入此口令即可获取课表", style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = { TextButton(onClick = { showShareTimetableDialog.value = false }) { TimetableScreenStaticContent.doneText() } }
        )
    }

    // On success the text is the message followed by "，共 12 门课程" when 12 courses came in. On
    // failure the message is shown alone.
    if (showImportResultDialog.value) {
        AlertDialog(
            onDismissRequest = { showImportResultDialog.value = false },
            title = { Text(if (importSuccess.value) "导入成功" else "导入失败") },
            text = {
                Text(if (importSuccess.value) "${importMessage.value}，共 ${importCourseCount.value} 门课程" else importMessage.value)
            },
            confirmButton = { TextButton(onClick = { showImportResultDialog.value = false }) { TimetableScreenStaticContent.confirmText() } }
        )
    }

    // 功能面板：视图切换、设置入口、导出、切换课表
    if (showBottomSheet.value) {
        // Every grid tap calls close before the item's action, so the sheet is gone even when the
        // action navigates away.
        val close = { showBottomSheet.value = false }
        val items = listOf(
            FunctionItem(FeatherIcons.Columns, if (viewMode.value == ViewMode.WEEK) "日视图" else "周视图") {
                viewMode.value = if (viewMode.value == ViewMode.WEEK)
                    ViewMode.DAY else ViewMode.WEEK
            },
            FunctionItem(FeatherIcons.Settings, "课表设置", onTimetableSettings),
            FunctionItem(FeatherIcons.Calendar, "学期设置", onSemesterSettings),
            FunctionItem(FeatherIcons.Clock, "上课时间", onSectionTimeSettings),
            FunctionItem(FeatherIcons.List, "已添课程", onAddedCourses),
            FunctionItem(FeatherIcons.Layers, "课表管理", onTimetableManager),
            FunctionItem(FeatherIcons.Edit2, "课表数据") { onTimetableDataEdit(timetableData.getCurrentTimetable().id) },
            FunctionItem(FeatherIcons.Sliders, "全局设置", onGlobalSettings),
            FunctionItem(FeatherIcons.Upload, "导出课表") { ExportTimetableAction(context, timetableData, currentSemester)() },
            FunctionItem(FeatherIcons.FileText, "导出备份") { exportBackup(context, timetableData, currentSemester) },
            FunctionItem(FeatherIcons.HelpCircle, "常见问题", onFaq),
            FunctionItem(FeatherIcons.Info, "关于", onAbout),
        )
        ModalBottomSheet(onDismissRequest = close) {
            Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
                // The thirteen items chunk into rows of 4, 4, 4 and 1.
                items.chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth()) {
                        row.forEach { item ->
                            Column(
                                Modifier.weight(1f).clickable { close(); item.onClick() }.padding(vertical = 12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(item.icon, null, Modifier.size(22.dp), tint = Color(0xFF007AFF))
                                Spacer(Modifier.height(6.dp))
                                Text(item.label, fontSize = 12.sp)
                            }
                        }
                        // Pads a short row with empty weighted spacers. The one-item last row gets
                        // three, so its item keeps a quarter of the width instead of stretching
                        // across.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TimetableScreenStaticContent.switchTimetableIcon()
                    Text("  切换课表", style = MaterialTheme.typography.titleSmall, color = Color(0xFF8E8E93))
                }
                val timetables = timetableData.timetables
                // The switch strip reads the list and the current id afresh each time the sheet
                // composes. Tapping a card launches SwitchTimetableAction for that id in the
                // screen scope.
                val switchItem = TimetableSwitchItem(timetables, timetableData.getCurrentTimetable().id) { id ->
                    scope.launch { SwitchTimetableAction(timetableStore, id)() }
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
                    // The key is built from a lambda that returns a Timetable's id together with
                    // the timetable list. Each index is passed to switchItem with this item scope.
                    items(
                        count = timetables.size,
                        key = ItemKeyWrapper({ (it as Timetable).id }, timetables),
                        contentType = ItemContentTypeWrapper(NullContentType, timetables)
                    ) { index -> switchItem(this, index) }
                }
            }
        }
    }

    val detail = detailCourse.value
    // The detail sheet needs both its flag and a course. Hiding it only clears the flag, so
    // detailCourse keeps the last course.
    if (showCourseDetailSheet.value && detail != null) {
        val dismiss = { showCourseDetailSheet.value = false }
        ModalBottomSheet(onDismissRequest = dismiss) {
            Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
                CourseDetailContent(detail, timetableData)
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(onClick = { dismiss(); onCourseDetail(detail) }) { Text("详情") }
                    // 编辑 hands the same course to the edit sheet as an existing course. It closes
                    // the detail sheet, then sets editingCourse, isNewCourse = false and the edit
                    // sheet flag, in that order.
                    TextButton(onClick = {
                        dismiss()
                        editingCourse.value = detail
                        isNewCourse.value = false
                        showCourseEditSheet.value = true
                    }) { TimetableScreenStaticContent.editButtonText() }
                    // The delete button does not close the sheet here; dismiss is handed to
                    // courseDetailSheetDeleteAction together with the store, course and context.
                    TextButton(onClick = { scope.launch { courseDetailSheetDeleteAction(timetableStore, detail, context, dismiss) } }) {
                        Text("删除", color = Color(0xFFFF3B30))
                    }
                }
            }
        }
    }

    val editing = editingCourse.value
    if (showCourseEditSheet.value && editing != null) {
        val dismiss = { showCourseEditSheet.value = false }
        ModalBottomSheet(onDismissRequest = dismiss) {
            // The form gets the section count and the clamped totalWeeks, and closes the sheet
            // through onDone.
            CourseEditForm(
                initial = editing,
                isNew = isNewCourse.value,
                sectionsPerDay = timetableData.settings.sectionsPerDay,
                totalWeeks = totalWeeks,
                timetableStore = timetableStore,
                onDone = dismiss
            )
        }
    }
}

/** 周视图与日视图共用的一页（第 page+1 周）。 */
@Composable
internal fun PagerScope.TimetableScreenPages(
    page: Int,
    timetableData: TimetableData,
    currentSemester: Semester?,
    viewMode: MutableState<ViewMode>,
    selectedDay: MutableState<Int>,
    detailCourse: MutableState<Course?>,
    showCourseDetailSheet: MutableState<Boolean>,
    editingCourse: MutableState<Course?>,
    isNewCourse: MutableState<Boolean>,
    showCourseEditSheet: MutableState<Boolean>
) = TimetablePage(
    page, timetableData, currentSemester, viewMode, selectedDay, detailCourse,
    showCourseDetailSheet, editingCourse, isNewCourse, showCourseEditSheet
)

/** 顶部栏：周次、学期、翻周、添加、导入与分享菜单、功能面板。 */
@Composable
internal fun WakeUpHeader(
    displayedWeek: Int,
    currentWeek: Int,
    selectedDay: Int,
    currentSemester: Semester,
    totalWeeks: Int,
    onPreviousWeek: () -> Unit,
    onNextWeek: () -> Unit,
    onAddCourse: () -> Unit,
    onImportWakeupPro: () -> Unit,
    onImportShareCode: () -> Unit,
    onShareNow: () -> Unit,
    onShowSettings: () -> Unit,
    showShareMenu: Boolean,
    onToggleShareMenu: () -> Unit,
    onDismissShareMenu: () -> Unit,
    showImportMenu: Boolean,
    onToggleImportMenu: () -> Unit,
    onDismissImportMenu: () -> Unit,
    onSwitchSchool: () -> Unit,
    hasBackground: Boolean
) {
    // Over a background image the title text turns white; the subtitle uses the same color at 60%
    // alpha.
    val textColor = if (hasBackground) Color.White else Color.Black
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text("第${displayedWeek}周", color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The subtitle says 本周 only when the page shown is the current week. It continues with
            // the selected day's name, the week count and, if non-blank, the semester name, all
            // cut to one line.
            Text(
                (if (displayedWeek == currentWeek) "本周 · " else "非本周 · ") + getDayOfWeekName(selectedDay) +
                    " · 共${totalWeeks}周" + currentSemester.name.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                color = textColor.copy(alpha = 0.6f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // The previous arrow is disabled on week 1 and the next arrow on the last week, matching
        // the pager's 1..totalWeeks range.
        IconButton(onClick = onPreviousWeek, enabled = displayedWeek > 1) { TimetableScreenStaticContent.previousWeekIcon() }
        IconButton(onClick = onNextWeek, enabled = displayedWeek < totalWeeks) { TimetableScreenStaticContent.nextWeekIcon() }
        IconButton(onClick = onAddCourse) { TimetableScreenStaticContent.addCourseIcon() }
        Box {
            IconButton(onClick = onToggleImportMenu) { TimetableScreenStaticContent.importIcon() }
            // Both menus follow the caller's flags. The header only reports taps and dismissals
            // and never sets expanded itself.
            DropdownMenu(expanded = showImportMenu, onDismissRequest = onDismissImportMenu) {
                DropdownMenuItem(text = TimetableScreenStaticContent.importFileText, onClick = onImportWakeupPro)
                DropdownMenuItem(text = TimetableScreenStaticContent.shareCodeImportText, onClick = onImportShareCode)
                DropdownMenuItem(text = TimetableScreenStaticContent.importFromSchoolSystemText, onClick = onSwitchSchool)
            }
        }
        Box {
            IconButton(onClick = onToggleShareMenu) { TimetableScreenStaticContent.shareIcon() }
            DropdownMenu(expanded = showShareMenu, onDismissRequest = onDismissShareMenu) {
                DropdownMenuItem(text = TimetableScreenStaticContent.generateShareCodeText, onClick = onShareNow)
            }
        }
        IconButton(onClick = onShowSettings) { TimetableScreenStaticContent.moreIcon() }
    }
}

/** 日期栏：显示周次内每天的日期，今天高亮，点选某天（日视图显示该天）。 */
@Composable
internal fun WakeUpDaySelectorBar(
    selectedDay: Int,
    onDaySelected: (Int) -> Unit,
    showWeekend: Boolean,
    displayedWeek: Int,
    semester: Semester,
    appearance: AppearanceSettings
) {
    val today = LocalDate.now()
    // Finds the Monday of the semester's first week by stepping back dayOfWeek - 1 days from
    // startDate, then adds displayedWeek - 1 weeks. A start date on a Wednesday steps back two
    // days, and week 3 then begins two weeks after that Monday.
    val weekStart = semester.startDate.minusDays(semester.startDate.dayOfWeek.value - 1L).plusWeeks(displayedWeek - 1L)
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The month label follows that Monday, so a week that crosses a month boundary shows the
        // earlier month.
        Text(
            "${weekStart.monthValue}月", Modifier.width(appearance.timeColumnWidth.dp).padding(top = 8.dp),
            fontSize = 12.sp, color = Color(0xFF8E8E93), textAlign = TextAlign.Center
        )
        (1..(if (showWeekend) 7 else 5)).forEach { day ->
            val date = weekStart.plusDays(day - 1L)
            // Today is matched by full date, so the highlight appears only on the page whose dates
            // include today.
            val isToday = date == today
            // Selection compares the day index only, so the same column stays selected while
            // paging through weeks.
            val isSelected = day == selectedDay
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(if (isSelected) Color(0x1F007AFF) else Color.Transparent)
                    .clickable { onDaySelected(day) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(getDayOfWeekName(day), fontSize = 12.sp, fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                    color = if (isToday) Color(0xFF007AFF) else Color.Black)
                Text("${date.dayOfMonth}", fontSize = 11.sp, color = if (isToday) Color(0xFF007AFF) else Color(0xFF8E8E93))
            }
        }
    }
}

/** 当前课表使用的节次时间。 */
internal fun sectionTimesOf(data: TimetableData) =
    (data.sectionTimeTables.find { it.id == data.getCurrentTimetable().sectionTimeTableId }
        ?: data.sectionTimeTables.find { it.id == data.currentSectionTimeTableId })?.times
        ?: data.settings.sectionTimes

/** 课程块：名称、地点、教师，按外观设置绘制。 */
@Composable
private fun CourseCell(course: Course, appearance: AppearanceSettings, active: Boolean, modifier: Modifier) {
    // The corner radius is half of courseCellCornerRadius, in dp. Inactive courses use a flat gray
    // instead of the course color at the configured opacity.
    Column(
        modifier.clip(RoundedCornerShape((appearance.courseCellCornerRadius / 2).dp))
            .background(if (active) course.toComposeColor().copy(alpha = appearance.courseCellOpacity) else Color(0xFFE5E5EA))
            .padding(3.dp)
    ) {
        val color = if (active) Color.White else Color(0xFF8E8E93)
        val weight = if (appearance.courseTextBold) FontWeight.Bold else FontWeight.Medium
        // Courses not running this week get the [非本周] prefix and gray text. The location and
        // teacher lines are 2 sp smaller than the name and appear only when enabled and non-blank.
        Text((if (active) "" else "[非本周]") + course.name, color = color, fontSize = appearance.courseTextSize.sp,
            fontWeight = weight, overflow = TextOverflow.Ellipsis)
        if (appearance.showCourseLocation && course.location.isNotBlank())
            Text("@" + course.location, color = color, fontSize = (appearance.courseTextSize - 2).sp)
        if (appearance.showCourseTeacher && course.teacher.isNotBlank())
            Text(course.teacher, color = color, fontSize = (appearance.courseTextSize - 2).sp)
    }
}

/** 周视图：左侧节次列，右侧每天一列；课程按节次定位，空格子可点击新建课程。 */
@Composable
internal fun WeekView(
    timetableData: TimetableData,
    displayedWeek: Int,
    selectedDay: Int,
    semester: Semester?,
    onCourseClick: (Course) -> Unit,
    onSlotClick: (day: Int, section: Int) -> Unit
) {
    val appearance = timetableData.appearance
    val sections = timetableData.settings.sectionsPerDay
    // Each section is 0.6 of courseCellHeight tall, so a height of 60 gives 36 dp per section and
    // 432 dp for a 12-section day.
    val cell = (appearance.courseCellHeight * 0.6f).dp
    val times = sectionTimesOf(timetableData)
    // Courses of other weeks show only when the global setting allows them and the appearance
    // option to show just the current week is off.
    val showOthers = timetableData.settings.showNonCurrentWeekCourses && !appearance.showCurrentWeekOnly
    val today = LocalDate.now().dayOfWeek.value
    // Today's column is tinted only when the page shown is the semester's current week and
    // highlightCurrentDay is on; a null semester never matches.
    val isThisWeek = semester?.currentWeek == displayedWeek
    // The whole grid scrolls vertically as one, so the section numbers stay aligned with the
    // course columns.
    Row(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.width(appearance.timeColumnWidth.dp)) {
            (1..sections).forEach { s ->
                Column(Modifier.height(cell).fillMaxWidth(), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("$s", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // A section past the end of the times list shows just its number.
                    if (appearance.showCourseTime) times.getOrNull(s - 1)?.let {
                        Text(it.startTime, fontSize = 9.sp, color = Color(0xFF8E8E93))
                    }
                }
            }
        }
        (1..(if (timetableData.settings.showWeekend) 7 else 5)).forEach { day ->
            val dayCourses = timetableData.getCourses().filter { it.dayOfWeek == day }.sortedWith(CourseStartSectionComparator())
            // dayCourses is sorted with CourseStartSectionComparator before it is split into this
            // week's courses and the rest.
            val active = dayCourses.filter { it.isActiveInWeek(displayedWeek) }
            // An inactive course is kept only if it overlaps no active course, where overlap means
            // a.start <= c.end and c.start <= a.end. With an active course in sections 1-2, an
            // inactive one in 2-3 is hidden and one in 3-4 is shown.
            val inactive = if (showOthers) dayCourses.filter { c ->
                !c.isActiveInWeek(displayedWeek) && active.none { it.startSection <= c.endSection && c.startSection <= it.endSection }
            } else emptyList()
            // Empty slot boxes are laid down first and course cells after them, inactive before
            // active. Later cells are therefore drawn on top and take the taps in their area.
            Box(
                Modifier.weight(1f).height(cell * sections)
                    .background(if (isThisWeek && day == today && appearance.highlightCurrentDay) Color(0x14007AFF) else Color.Transparent)
            ) {
                (1..sections).forEach { s ->
                    Box(Modifier.offset(y = cell * (s - 1)).height(cell).fillMaxWidth()
                        .then(if (appearance.showGridLines) Modifier.border(0.5.dp, Color(0xFFE0E0E0)) else Modifier)
                        .clickable { onSlotClick(day, s) })
                }
                (inactive + active).forEach { c ->
                    val span = (c.endSection - c.startSection + 1).coerceAtLeast(1)
                    // A course is placed startSection - 1 cells down and spans endSection -
                    // startSection + 1 cells, at least one. Sections 3-4 start two cells down and
                    // are two cells tall; an end before the start still gets one cell.
                    CourseCell(c, appearance, c in active,
                        Modifier.offset(y = cell * (c.startSection - 1)).height(cell * span).fillMaxWidth()
                            .padding(1.5.dp).clickable { onCourseClick(c) })
                }
            }
        }
    }
}

/** 日视图：所选那天的节次列表，课程占据其节次，空节次可点击新建。 */
@Composable
internal fun DayView(
    timetableData: TimetableData,
    selectedDay: Int,
    displayedWeek: Int,
    onCourseClick: (Course) -> Unit,
    onSlotClick: (Int, Int) -> Unit
) {
    // Shows only courses of the selected day that run in the displayed week, and always draws them
    // as active.
    val courses = timetableData.getCourses().filter { it.dayOfWeek == selectedDay && it.isActiveInWeek(displayedWeek) }
        .sortedWith(CourseStartSectionComparator())
    val times = sectionTimesOf(timetableData)
    // Builds one row per section start. A course starting at section s fills a row and the walk
    // resumes after its end; otherwise s gets an empty row. With 6 sections and courses in 1-2 and
    // 5-5, the rows are 1 with the first course, 3, 4, 5 with the second, and 6.
    val rows = mutableListOf<Pair<Int, Course?>>()
    var s = 1
    while (s <= timetableData.settings.sectionsPerDay) {
        // Only the first course starting at s is used, and a course whose start falls inside an
        // earlier course's span is never reached.
        val c = courses.firstOrNull { it.startSection == s }
        rows += s to c
        // maxOf keeps the walk moving forward even when endSection is below s.
        s = if (c != null) maxOf(c.endSection, s) + 1 else s + 1
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        items(rows.size) { i ->
            val (section, course) = rows[i]
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.width(56.dp)) {
                    // A multi-section course reads like 1-2节; a single section or an empty slot
                    // reads like 第3节.
                    Text(if (course != null && course.endSection > section) "$section-${course.endSection}节" else "第${section}节", fontSize = 12.sp)
                    // The start time comes from the row's first section only.
                    times.getOrNull(section - 1)?.let { Text(it.startTime, fontSize = 10.sp, color = Color(0xFF8E8E93)) }
                }
                if (course != null) {
                    CourseCell(course, timetableData.appearance, true,
                        Modifier.weight(1f).heightIn(min = 48.dp).clickable { onCourseClick(course) })
                } else {
                    // An empty row is a fixed 40 dp tap target that reports the selected day and
                    // this section.
                    Box(Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(8.dp)).background(Color(0x0A000000))
                        .clickable { onSlotClick(selectedDay, section) })
                }
            }
        }
    }
}

/** 功能面板中的课表卡片，当前课表高亮。 */
@Composable
internal fun TimetableCard(timetable: Timetable, isSelected: Boolean, onClick: () -> Unit) {
    // Shows the timetable's name and course count; white text on blue marks the current timetable.
    Column(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) Color(0xFF007AFF) else Color(0xFFF2F2F7))
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Text(timetable.name, color = if (isSelected) Color.White else Color.Black, fontWeight = FontWeight.Medium)
        Text("${timetable.courses.size} 门课程", fontSize = 11.sp, color = if (isSelected) Color.White else Color(0xFF8E8E93))
    }
}

/**
 * The description 复制口令 is what accessibility services announce for this icon.
 */
@Composable
internal fun ShareCodeCopyIcon() = Icon(FeatherIcons.Copy, contentDescription = "复制口令")

// TimetableScreenStaticContent 中各静态内容
@Composable internal fun CancelText() = Text("取消")
/**
 * Each of these one-line composables draws a fixed label or icon. The icons carry a content
 * description for accessibility, except the switch icon.
 */
@Composable internal fun ImportText() = Text("导入")
@Composable internal fun ShareCodeImportText() = Text("口令导入")
@Composable internal fun ShareCodePlaceholder() = Text("请输入分享口令")
@Composable internal fun ShareCodeTitle() = Text("分享口令")
@Composable internal fun DoneText() = Text("完成")
@Composable internal fun ConfirmText() = Text("确定")
@Composable internal fun AddCourseIcon() = Icon(FeatherIcons.Plus, contentDescription = "添加课程")
@Composable internal fun ImportIcon() = Icon(FeatherIcons.Download, contentDescription = "导入")
@Composable internal fun ShareIcon() = Icon(FeatherIcons.Share2, contentDescription = "分享")
@Composable internal fun MoreIcon() = Icon(FeatherIcons.Menu, contentDescription = "更多")
@Composable internal fun PreviousWeekIcon() = Icon(FeatherIcons.ChevronLeft, contentDescription = "上一周")
@Composable internal fun NextWeekIcon() = Icon(FeatherIcons.ChevronRight, contentDescription = "下一周")
@Composable internal fun ImportFileText() = Text("导入课表文件")
@Composable internal fun ImportFromSchoolSystemText() = Text("从教务系统导入")
@Composable internal fun GenerateShareCodeText() = Text("生成分享口令")
@Composable internal fun EditButtonText() = Text("编辑")
/**
 * Has no content description, so accessibility services skip it.
 */
@Composable internal fun SwitchTimetableIcon() = Icon(FeatherIcons.BookOpen, contentDescription = null)
