/*
 * Uploads the current courses to get a share code, then publishes the code and opens the share
 * dialog through the two MutableState holders passed in. It stops early with a toast when there is
 * no token or the course list is empty. Failures in the API result and thrown exceptions are also
 * shown as toasts, so on any failure the caller sees no state change.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.TimetableApi
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.TimetableData
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 分享课表核心函数
 */
suspend fun shareTimetable(
    authRepository: AuthRepository?,
    context: Context,
    timetableData: TimetableData,
    currentSemester: Semester?,
    shareCode: MutableState<String>,
    showShareTimetableDialog: MutableState<Boolean>
) {
    try {
        val token = authRepository?.getToken()
        // A null repository gives a null token, which is handled the same as being logged out.
        if (token.isNullOrEmpty()) {
            Toast.makeText(context, "请先登录后再分享", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (timetableData.courses.isEmpty()) {
            Toast.makeText(context, "课程表为空，无法分享", Toast.LENGTH_SHORT).show()
            return
        }
        
        val timetableApi = TimetableApi()
        val coursesJson = Json { ignoreUnknownKeys = true }
            .encodeToString(
                ListSerializer(Course.serializer()),
                timetableData.courses
            )
        val semesterName = currentSemester?.name
        
        // The semester name may be null when no semester is selected.
        val result = timetableApi.createShareCode(token, coursesJson, semesterName)
        
        result.onSuccess { response ->
            shareCode.value = response.shareCode
            showShareTimetableDialog.value = true
        }.onFailure { e ->
            Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
