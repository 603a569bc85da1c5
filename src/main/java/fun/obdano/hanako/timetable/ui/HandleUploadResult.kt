/*
 * Turns a finished upload Result into UI feedback by clearing the syncing flag, recording the sync
 * time on success and showing a toast for whichever outcome occurred, then returns the same
 * Result.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.network.UploadBackupResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun handleUploadResult(
    result: Result<UploadBackupResponse>,
    isSyncing: MutableState<Boolean>,
    context: Context,
    lastSyncTime: MutableState<String?>
): Result<UploadBackupResponse> {
    isSyncing.clearSyncing()
    val response = result.getOrNull()
    if (response != null) {
        // The time uses the default locale at minute precision and stays untouched on failure,
        // since a Result holds either a value or an exception.
        lastSyncTime.value = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show()
    }
    val exception = result.exceptionOrNull()
    if (exception != null) {
        Toast.makeText(context, "上传失败: ${exception.message}", Toast.LENGTH_SHORT).show()
    }
    return result
}
