/*
 * Ends a download that failed with an Exception by clearing the syncing flag and toasting its
 * message.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** 同步异常回调 */
internal fun cloudSyncExceptionFailure(context: Context, e: Exception, isSyncing: MutableState<Boolean>) {
    isSyncing.value = false
    // A null exception message is shown as the text null.
    Toast.makeText(context, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
