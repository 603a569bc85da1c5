/*
 * Lists the courses in the given timetable data, one row per distinct course name, with an edit
 * mode that makes rows tappable and shows a delete icon on each. AddedCoursesScreen keeps edit
 * mode and dialog visibility in remembered local state and reads course data only from the passed
 * TimetableData. Every write goes through TimetableStore inside coroutines launched from the
 * screen's scope. CourseListItem only draws a row and reports taps through its two callbacks.
 * Clearing needs a confirmation in the dialog, which then calls clearCourses.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.launch

// ==================== 已添课程页面 ====================
@Composable
fun AddedCoursesScreen(
    timetableData: TimetableData,
    timetableStore: TimetableStore,
    onNavigateBack: () -> Unit,
    onNavigateToCourseEdit: (Course?) -> Unit = {}
) {
    // Deletes and clears are launched in this scope, which is cancelled when the screen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // 编辑模式
    var isEditMode by remember { mutableStateOf(false) }
    // 确认清空弹窗
    var showClearDialog by remember { mutableStateOf(false) }
    // 按课程名称去重后的课程列表
    val distinctCourses = remember(timetableData.courses) {
        // This is recomputed only when the courses list changes. distinctBy keeps the first course
        // of each name in list order, so [A#1, B#2, A#3] becomes [A#1, B#2]. The header count and
        // the rows therefore count names, not stored entries.
        timetableData.courses
            .distinctBy { it.name }
    }
    // The list below takes weight(1f), so the header, the count line and the bottom buttons keep
    // their own height and the list fills what is left.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .background(Color(0xFFF5F5F7)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ========== 顶部栏 ==========
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
        // 左侧返回按钮，编辑模式下显示"完成"
        Box(
            modifier = Modifier
                .height(36.dp)
                .widthIn(min = 72.dp)
                .clickable { if (isEditMode) { isEditMode = false } else { onNavigateBack() } },
            contentAlignment = Alignment.Center
        ) {
            // In edit mode this button leaves edit mode instead of navigating back. Both header
            // buttons then read 完成, and either one ends editing with a single tap.
            Text(
                text = if (isEditMode) "完成" else "返回",
                color = Color(0xFF007AFF),
                style = MaterialTheme.typography.bodyLarge
            )
        }

            // This spacer and the one after the title share the free width equally. Both side
            // buttons have the same 72dp minimum width, so the title stays centred while the
            // labels switch between 返回, 编辑 and 完成.
            Spacer(Modifier.weight(1f))
            // 标题
            Text(
                text = "已添课程",
                color = Color.Black,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // This balances the spacer before the title; removing either one pushes the title to a
            // side.
            Spacer(Modifier.weight(1f))
            // 右侧编辑按钮
            Box(
                modifier = Modifier
                    .height(36.dp)
                    .widthIn(min = 72.dp)
                    .clickable { isEditMode = !isEditMode },
                contentAlignment = Alignment.Center
            ) {
                // This toggles edit mode, so tapping it again while it reads 完成 turns editing off.
                Text(
                    text = if (isEditMode) "完成" else "编辑",
                    color = Color(0xFF007AFF),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
        // ========== 课程总数显示 ==========
        Text(
            text = "一共 ${distinctCourses.size} 门课程",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color(0xFF8E8E93),
            style = MaterialTheme.typography.bodyMedium
        )
        // ========== 课程列表 ==========
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // Each row is keyed by the id of the first course kept for its name, so row state
            // follows that entry across recompositions. Tapping a row hands only that first entry
            // to the editor, even when more courses share the name.
            items(
                distinctCourses,
                key = { it.id }
            ) { course ->
                CourseListItem(
                    course = course,
                    isEditMode = isEditMode,
                    onClick = { onNavigateToCourseEdit(course) },
                    onDelete = {
                        scope.launch {
                            // Removes every course that shares this row's name, not just the one
                            // shown, because each row stands for a whole name group. The filter
                            // runs on the stored data, so a second delete before the list is
                            // redrawn keeps the first one's result.
                            timetableStore.update { data ->
                                data.copy(
                                    courses = data.courses.filterNot { it.name == course.name }
                                )
                            }
                        }
                    }
                )
            }
        }
        // ========== 底部操作栏 ==========
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // 清空按钮（红色）
            Button(
                onClick = { showClearDialog = true },
                modifier = Modifier.height(44.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF3B30))
            ) { Text("清空课程") }
            // 添加课程按钮（蓝色）
            Button(
                onClick = { onNavigateToCourseEdit(null) },
                modifier = Modifier.height(44.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF007AFF))
            ) { Text("添加课程") }
        }
    }
    // ========== 确认清空弹窗 ==========
    if (showClearDialog) {
        // Tapping outside the dialog or pressing back hides it the same way 取消 does, with no
        // write.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The dialog closes right away, without waiting for the launched clear to
                        // finish. The list redraws only when new timetableData reaches this
                        // screen.
                        clearCourses(
                            timetableData,
                            timetableStore
                        )
                    }
                    showClearDialog = false
                }) { Text("清空", color = Color(0xFFFF3B30)) }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) { Text("取消") }
            },
            title = { Text("清空课程") },
            text = { Text("确定要清空当前课表的所有课程吗？") }
        )
    }
}
// ==================== 课程列表项 ====================
@Composable
private fun CourseListItem(
    course: Course,
    isEditMode: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The row is clickable only in edit mode, so outside edit mode tapping a course name does
    // nothing. In edit mode, a tap opens the editor for that course.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isEditMode) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 课程名称
        Text(
            text = course.name,
            modifier = Modifier.weight(1f),
            color = Color.Black,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge
        )
        // 编辑模式下显示删除按钮
        if (isEditMode) {
            // The delete icon only appears in edit mode. Because the name text takes weight(1f),
            // the icon stays at the right edge of the row.
            IconButton(
                onClick = onDelete,
                modifier = Modifier.size(32.dp)
            ) { Icon(Icons.Default.Delete, contentDescription = "删除", tint = Color(0xFFFF3B30)) }
        }
    }
}

/** 清空当前课表的全部课程 */
internal suspend fun clearCourses(timetableData: TimetableData, timetableStore: TimetableStore) {
    // This hands the whole clear to the store, and it runs inside the coroutine that called
    // clearCourses.
    timetableStore.clearCurrentTimetableCourses()
}
