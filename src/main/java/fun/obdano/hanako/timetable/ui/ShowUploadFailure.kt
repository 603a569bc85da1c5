/*
 * Ends the syncing state and shows a toast with the exception's message; uploadBackup calls it on
 * Dispatchers.Main.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun showUploadFailure(
    context: Context,
    e: Exception,
    isSyncing: MutableState<Boolean>
) {
    isSyncing.clearSyncing()
    Toast.makeText(context, "上传失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
