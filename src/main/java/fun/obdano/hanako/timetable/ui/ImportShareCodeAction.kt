/*
 * Redeems a share code for a timetable and merges its courses into the local store, reporting the
 * outcome through Compose state owned by the caller. Invoke needs a non-empty login token, asks
 * the server to verify the code, decodes the returned course list and adds it to the store. Every
 * path sets the success flag, message, count and result-dialog flag together, so the result dialog
 * always shows a consistent outcome.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.TimetableApi
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.serialization.json.Json

/**
 * 导入分享码操作
 * 验证口令并导入课程表
 */
internal class ImportShareCodeAction(
    private val authRepository: AuthRepository?,
    private val code: String,
    private val importSuccess: MutableState<Boolean>,
    private val importMessage: MutableState<String>,
    private val importCourseCount: MutableState<Int>,
    private val showImportResultDialog: MutableState<Boolean>,
    private val showShareCodeDialog: MutableState<Boolean>,
    private val timetableStore: TimetableStore
) {
    suspend operator fun invoke() {
        try {
            // A null repository gives a null token, which the empty check below treats the same as
            // not being logged in.
            val token = authRepository?.getToken()
            if (token.isNullOrEmpty()) {
                importSuccess.value = false
                importMessage.value = "请先登录后再使用口令导入"
                importCourseCount.value = 0
                showImportResultDialog.value = true
                // This branch and a successful import close the share-code dialog. The other
                // outcomes leave it open.
                showShareCodeDialog.value = false
                return
            }
            
            val api = TimetableApi()
            val result = api.verifyShareCode(token, code)
            
            result.onSuccess { response ->
                // 解析课程数据
                val json = Json { ignoreUnknownKeys = true }
                // A decode error thrown here leaves the success handler and reaches the catch
                // below, so addCourses is not called and the message gets the 导入失败 prefix.
                val courses = json.decodeFromString<List<Course>>(response.courses)
                
                // 导入课程到store
                timetableStore.addCourses(courses)
                
                importSuccess.value = true
                importMessage.value = "成功导入课程表"
                // The count is the number of decoded entries; for example, a JSON array of three
                // courses reports 3.
                importCourseCount.value = courses.size
                showImportResultDialog.value = true
                showShareCodeDialog.value = false
            }
            
            result.onFailure { error ->
                importSuccess.value = false
                importMessage.value = error.message ?: "导入失败"
                importCourseCount.value = 0
                showImportResultDialog.value = true
            }
        } catch (e: Exception) {
            importSuccess.value = false
            importMessage.value = "导入失败: ${e.message}"
            importCourseCount.value = 0
            showImportResultDialog.value = true
        }
    }
}
