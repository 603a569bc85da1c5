/*
 * Fetches the user's cloud backup list, downloads the first entry, decodes it into courses and
 * merges them into the local timetable store. Every exit path passes isSyncing to its own handler
 * on the main thread: no token, an empty list, either request failing, or an exception.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.TimetableApi
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

internal suspend fun syncCloudTimetable(
    authRepository: AuthRepository?,
    timetableApi: TimetableApi,
    isSyncing: MutableState<Boolean>,
    context: Context,
    timetableStore: TimetableStore?,
    lastSyncTime: MutableState<String?>,
) {
    try {
        // A null repository and a null token both become an empty string, so the sync ends here
        // without any request.
        val token = authRepository?.getToken() ?: ""
        if (token.isEmpty()) {
            withContext(Dispatchers.Main) { cloudSyncSyncDone(isSyncing) }
            return
        }
        val listResult = timetableApi.getBackupList(token)
        listResult.onSuccess { listResponse ->
            if (listResponse.list.isEmpty()) {
                withContext(Dispatchers.Main) { showNoCloudBackup(context, isSyncing) }
                // onSuccess is inline, so this return leaves syncCloudTimetable itself, not just
                // the lambda.
                return
            }
            val latestBackup = listResponse.list.first()
            timetableApi.downloadBackup(token, latestBackup.id).onSuccess { detailResponse ->
                val courses = Json { ignoreUnknownKeys = true }
                    .decodeFromString<List<Course>>(detailResponse.fileData)
                // A null store skips the merge, but the success handler still runs with the
                // decoded courses.
                timetableStore?.addCourses(courses)
                withContext(Dispatchers.Main) {
                    cloudSyncSuccess(context, courses, isSyncing, lastSyncTime)
                }
            }.onFailure { e ->
                withContext(Dispatchers.Main) { cloudSyncFailure(context, e, isSyncing) }
            }
        }.onFailure { e ->
            withContext(Dispatchers.Main) { backupListFailure(context, e, isSyncing) }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { cloudSyncExceptionFailure(context, e, isSyncing) }
    }
}
