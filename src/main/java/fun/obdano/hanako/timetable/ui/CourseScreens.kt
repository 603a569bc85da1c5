/*
 * Course detail and edit screens built on a shared top bar. The detail screen shows a read-only
 * card and confirms deletion before handing it to the delete helper. The edit screen picks a
 * default course and week count from the current semester, then hands off to CourseEditForm. The
 * form keeps every field in local state keyed on the initial course, keeps end section and end
 * week at or after their starts, and writes through TimetableStore's addCourse or updateCourse
 * only when Save is pressed.
 */
package `fun`.obdano.hanako.timetable.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import compose.icons.FeatherIcons
import compose.icons.feathericons.ArrowLeft
import compose.icons.feathericons.Minus
import compose.icons.feathericons.Plus
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.CourseColorTag
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.data.WeekType
import `fun`.obdano.hanako.timetable.data.getDayOfWeekName
import `fun`.obdano.hanako.timetable.data.getDisplayName
import `fun`.obdano.hanako.timetable.data.toComposeColor
import kotlinx.coroutines.launch

/** 页面顶栏：返回、标题、右侧操作。 */
@Composable
private fun CoursePageBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    // The title takes all remaining width, so the actions sit at the right edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(FeatherIcons.ArrowLeft, contentDescription = "返回") }
        Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        actions()
    }
}

/** 课程详情：颜色、时间、地点、教师、周次、备注。 */
@Composable
internal fun CourseDetailContent(course: Course, data: TimetableData) {
    // Section times are indexed from 0, while course sections are numbered from 1.
    val times = sectionTimesOf(data)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(14.dp).clip(CircleShape).background(course.toComposeColor()))
        Spacer(Modifier.width(10.dp))
        Text(course.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(12.dp))
    // A clock range appears only if both ends are found. For sections 3–4 it reads
    // times[2].startTime and times[3].endTime; if either is missing, only the section numbers are
    // shown.
    val time = listOfNotNull(times.getOrNull(course.startSection - 1)?.startTime, times.getOrNull(course.endSection - 1)?.endTime)
    // With no weekRanges, the weeks line falls back to startWeek-endWeek. Ranges [(1,8),(10,16)]
    // give "1-8周, 10-16周" plus the week type name. Blank rows are dropped, which only affects
    // location, teacher and note.
    listOf(
        "时间" to "${getDayOfWeekName(course.dayOfWeek)} 第${course.startSection}-${course.endSection}节" +
            (if (time.size == 2) "（${time[0]}-${time[1]}）" else ""),
        "周次" to (course.weekRanges.ifEmpty { listOf(course.startWeek to course.endWeek) }
            .joinToString(", ") { "${it.first}-${it.second}周" } + " " + course.weekType.getDisplayName()),
        "地点" to course.location,
        "教师" to course.teacher,
        "备注" to course.note,
    ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
        Row(Modifier.padding(vertical = 6.dp)) {
            // A fixed label width lines up the values in one column.
            Text(label, Modifier.width(56.dp), color = Color(0xFF8E8E93))
            Text(value)
        }
    }
}

/** 课程详情页（删除后返回）。 */
@Composable
fun CourseDetailScreen(
    course: Course,
    data: TimetableData,
    store: TimetableStore,
    onBack: () -> Unit,
    onEdit: (Course) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showDelete by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().statusBarsPadding().background(Color(0xFFF5F5F7))) {
        CoursePageBar("课程详情", onBack) {
            TextButton(onClick = { onEdit(course) }) { Text("编辑") }
        }
        Card(
            Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(Modifier.padding(20.dp)) { CourseDetailContent(course, data) }
        }
        TextButton(onClick = { showDelete = true }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text("删除课程", color = Color(0xFFFF3B30))
        }
    }
    // The dialog is closed before the delete coroutine starts. The delete helper receives the
    // store, course, context and onBack.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = { Text("删除课程") },
            text = { Text("确定删除「${course.name}」吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    scope.launch { courseDetailScreenDeleteAction(store, course, context, onBack) }
                }) { Text("删除", color = Color(0xFFFF3B30)) }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("取消") } }
        )
    }
}

/** 课程编辑页：existingCourse 为 null 时新建。 */
@Composable
fun CourseEditScreen(
    existingCourse: Course?,
    timetableStore: TimetableStore,
    onBack: () -> Unit,
    sectionsPerDay: Int,
    timetableData: TimetableData,
    authRepository: AuthRepository?,
) {
    // The current semester is found by id; when none matches, the defaults below fall back to 20
    // weeks.
    val semester = timetableData.semesters.find { it.id == timetableData.currentSemesterId }
    Column(Modifier.fillMaxSize().statusBarsPadding().background(Color(0xFFF5F5F7))) {
        CoursePageBar(if (existingCourse == null) "添加课程" else "编辑课程", onBack)
        CourseEditForm(
            initial = existingCourse ?: remember { Course(endWeek = semester?.totalWeeks ?: 20) },
            isNew = existingCourse == null,
            sectionsPerDay = sectionsPerDay,
            totalWeeks = semester?.totalWeeks ?: 20,
            timetableStore = timetableStore,
            onDone = onBack
        )
    }
}

/** 数值步进行：标签、减、值、加。 */
@Composable
private fun StepperRow(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    // Each press moves the value by 1 and clamps it into range, e.g. minus at 1 in 1..12 stays 1.
    // coerceIn throws on an empty range, so range.first must not exceed range.last.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        IconButton(onClick = { onChange((value - 1).coerceIn(range)) }) { Icon(FeatherIcons.Minus, "$label 减少") }
        Text("$value", Modifier.width(32.dp), fontWeight = FontWeight.Medium)
        IconButton(onClick = { onChange((value + 1).coerceIn(range)) }) { Icon(FeatherIcons.Plus, "$label 增加") }
    }
}

/**
 * 课程表单（编辑页与编辑弹层共用）：名称、教师、地点、星期、节次、周次、单双周、颜色、备注。
 * 名称为空时拒绝保存；新课程经 addCourse，已有课程经 updateCourse。
 */
@Composable
internal fun CourseEditForm(
    initial: Course,
    isNew: Boolean,
    sectionsPerDay: Int,
    totalWeeks: Int,
    timetableStore: TimetableStore,
    onDone: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every field is keyed on initial, so a different course resets the whole form; showPicker is
    // not keyed.
    var name by remember(initial) { mutableStateOf(initial.name) }
    var teacher by remember(initial) { mutableStateOf(initial.teacher) }
    var location by remember(initial) { mutableStateOf(initial.location) }
    var note by remember(initial) { mutableStateOf(initial.note) }
    var day by remember(initial) { mutableIntStateOf(initial.dayOfWeek) }
    var start by remember(initial) { mutableIntStateOf(initial.startSection) }
    var end by remember(initial) { mutableIntStateOf(initial.endSection) }
    var startWeek by remember(initial) { mutableIntStateOf(initial.startWeek) }
    var endWeek by remember(initial) { mutableIntStateOf(initial.endWeek) }
    var weekType by remember(initial) { mutableStateOf(initial.weekType) }
    var colorTag by remember(initial) { mutableStateOf(initial.colorTag) }
    var colorHex by remember(initial) { mutableStateOf(initial.colorHex) }
    var showPicker by remember { mutableStateOf(false) }
    // If the course already ends after the semester, the week range grows to include it:
    // totalWeeks 18 with endWeek 20 gives 1..20.
    val maxWeek = maxOf(totalWeeks, endWeek)
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("课程名称") }, singleLine = true)
        OutlinedTextField(teacher, { teacher = it }, Modifier.fillMaxWidth(), label = { Text("教师") }, singleLine = true)
        OutlinedTextField(location, { location = it }, Modifier.fillMaxWidth(), label = { Text("地点") }, singleLine = true)
        // One chip per weekday 1..7, each labelled with the last character of the day name.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (1..7).forEach { d ->
                FilterChip(selected = day == d, onClick = { day = d }, label = { Text(getDayOfWeekName(d).takeLast(1)) })
            }
        }
        // Raising the start pushes the end up with it, and the end's range starts at start. So
        // with start 3 and end 3, moving start to 4 also sets end to 4.
        StepperRow("开始节次", start, 1..sectionsPerDay) { start = it; if (end < it) end = it }
        StepperRow("结束节次", end, start..sectionsPerDay) { end = it }
        // Weeks follow the same rule, so endWeek never falls below startWeek.
        StepperRow("开始周", startWeek, 1..maxWeek) { startWeek = it; if (endWeek < it) endWeek = it }
        StepperRow("结束周", endWeek, startWeek..maxWeek) { endWeek = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            WeekType.entries.forEach { t -> FilterChip(selected = weekType == t, onClick = { weekType = t }, label = { Text(t.getDisplayName()) }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A preset counts as selected only when there is no custom hex. Tapping a preset
            // clears the hex, because a non-blank colorHex overrides the tag.
            CourseColorTag.entries.forEach { tag ->
                val selected = colorHex.isBlank() && tag == colorTag
                Box(Modifier.size(24.dp).clip(CircleShape).background(tag.toComposeColor())
                    .border(if (selected) 2.dp else 0.dp, Color.Black, CircleShape)
                    .clickable { colorTag = tag; colorHex = "" })
            }
            // The custom swatch shows the hex through a temporary Course's colour conversion, or
            // grey when none is set, and opens the picker.
            Box(Modifier.size(24.dp).clip(CircleShape)
                .background(if (colorHex.isNotBlank()) Course(colorHex = colorHex).toComposeColor() else Color.LightGray)
                .clickable { showPicker = true }, contentAlignment = Alignment.Center) { Text("+", fontSize = 12.sp) }
        }
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("备注") })
        // Save trims name, teacher and location, keeps endSection at least startSection, and keeps
        // imported weekRanges only if both week bounds are unchanged. A course imported as 1–8 and
        // 10–16 with bounds 1 and 16 keeps both ranges; moving the end to 14 clears them, leaving
        // only 1–14.
        Button(
            onClick = {
                if (name.isBlank()) {
                    // A blank or whitespace-only name stops the save, and the form stays open.
                    Toast.makeText(context, "请输入课程名称", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                val weeksKept = startWeek == initial.startWeek && endWeek == initial.endWeek
                val course = initial.copy(
                    name = name.trim(), teacher = teacher.trim(), location = location.trim(), note = note,
                    dayOfWeek = day, startSection = start, endSection = maxOf(start, end),
                    startWeek = startWeek, endWeek = endWeek, weekType = weekType,
                    colorTag = colorTag, colorHex = colorHex,
                    // Ranges from an import stay unless the weeks were edited here.
                    weekRanges = if (weeksKept) initial.weekRanges else emptyList()
                )
                scope.launch {
                    // isNew chooses between adding and updating, and onDone runs only after the
                    // store call returns.
                    if (isNew) timetableStore.addCourse(course) else timetableStore.updateCourse(course)
                    onDone()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("保存") }
    }
    if (showPicker) {
        // The picker starts from the custom hex or, if there is none, the preset's hex. A picked
        // colour is stored as colorHex and so overrides the tag.
        RichColorPickerDialog(colorHex.ifBlank { colorTag.colorHex }, onDismiss = { showPicker = false }) {
            colorHex = it
            showPicker = false
        }
    }
}
