/*
 * Serializes the timetable's courses to JSON and uploads them as a backup file named with a
 * millisecond timestamp. The network work runs on the caller's dispatcher, and every UI update
 * switches to Dispatchers.Main. A missing token only clears syncing. A returned Result goes to
 * handleUploadResult, and a thrown exception goes to showUploadFailure.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.TimetableApi
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

suspend fun uploadBackup(
    authRepository: AuthRepository?,
    timetableData: TimetableData?,
    timetableApi: TimetableApi,
    isSyncing: MutableState<Boolean>,
    context: Context,
    lastSyncTime: MutableState<String?>
) {
    try {
        // A null repository and a null token both become empty, so one check covers both cases.
        val token = authRepository?.getToken() ?: ""
        if (token.isEmpty()) {
            withContext(Dispatchers.Main) { isSyncing.clearSyncing() }
            return
        }

        // Null timetable data uploads an empty list instead of failing.
        val courses = timetableData?.courses ?: emptyList()
        val json = Json { ignoreUnknownKeys = true }
        val dataStr = json.encodeToString(
            ListSerializer(Course.serializer()), courses
        )

        val fileName = "backup_${System.currentTimeMillis()}.json"
        val result = timetableApi.uploadBackup(token, fileName, dataStr, dataStr.length)

        withContext(Dispatchers.Main) {
            handleUploadResult(result, isSyncing, context, lastSyncTime)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showUploadFailure(context, e, isSyncing)
        }
    }
}
