/*
 * Runs the supplied parser on the captured page HTML and writes the outcome into caller-owned UI
 * state. On success it stores the pending courses, their count and an optional semester name.
 * Otherwise it stores a failure message and raises the dialog flag. Any Throwable is caught, so
 * isImporting is always cleared at the end.
 */
package `fun`.obdano.hanako.timetable.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.timetable.data.Course

internal suspend fun parseImportedHtml(onParseCourses: suspend (String) -> Pair<List<Course>, String?>?, html: String, importedCount: MutableState<Int>, pendingImportCourses: MutableState<List<Course>>, pendingSemesterName: MutableState<String?>, pageTitle: MutableState<String>, failMessage: MutableState<String>, showFailDialog: MutableState<Boolean>, isImporting: MutableState<Boolean>) {
    try {
        val result = onParseCourses(html)
        val parsed = result?.first
        // A null result and an empty course list are handled the same way. The message includes
        // the page title and the HTML length to help diagnose the failure.
        if (parsed.isNullOrEmpty()) {
            failMessage.value = "AI 未能从页面中解析出课程数据。\n请确保已登录并进入了课表/课程安排页面。\n\n页面标题: ${pageTitle.value}\n页面长度: ${html.length} 字符"
            showFailDialog.value = true
        } else {
            importedCount.value = parsed.size
            pendingImportCourses.value = parsed
            pendingSemesterName.value = result?.second
        }
    } catch (e: Throwable) {
        Log.e("BrowserImport", "AI parse error", e)
        failMessage.value = "AI 解析失败: ${e.message}\n\n请检查 AI 模型配置是否正确。"
        showFailDialog.value = true
    }
    isImporting.value = false
}
