/*
 * Uploads the current course list to the server and shows the share code it returns. Invoke
 * requires a non-empty login token and a non-empty course list before any network call, then
 * serializes the courses to a JSON array string and sends it with the optional semester name. The
 * code is stored before the dialog flag is raised, so the dialog reads the new value. Each
 * failure, thrown or returned, ends in a short toast and leaves both states unchanged.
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
 * 分享课表操作
 * 上传课表并生成分享口令
 */
internal class ShareTimetableAction(
    private val authRepository: AuthRepository?,
    private val context: Context,
    private val timetableData: TimetableData,
    private val currentSemester: Semester?,
    private val shareCodeState: MutableState<String>,
    private val showShareTimetableDialog: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            val token = authRepository?.getToken()
            // A null repository also ends up here as a missing token.
            if (token.isNullOrEmpty()) {
                Toast.makeText(context, "请先登录后再分享", Toast.LENGTH_SHORT).show()
                return
            }
            
            val courses = timetableData.courses
            // An empty list returns before any request is made.
            if (courses.isEmpty()) {
                Toast.makeText(context, "课程表为空，无法分享", Toast.LENGTH_SHORT).show()
                return
            }
            
            val api = TimetableApi()
            
            // 将课程列表转换为JSON字符串
            val coursesJson = Json { ignoreUnknownKeys = true }.encodeToString(
                ListSerializer(Course.serializer()),
                courses
            )
            
            // The semester name may be null and is passed through unchanged.
            val result = api.createShareCode(
                token,
                coursesJson,
                currentSemester?.name
            )
            
            result.onSuccess { response ->
                shareCodeState.value = response.shareCode
                // This flag is set after shareCodeState, so the dialog never opens before the code
                // is in place.
                showShareTimetableDialog.value = true
            }
            
            result.onFailure { error ->
                Toast.makeText(
                    context,
                    "分享失败: ${error.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
