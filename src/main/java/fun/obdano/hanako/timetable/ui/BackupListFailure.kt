/*
 * Ends a failed backup-list fetch by clearing the shared syncing flag, then toasting the error
 * message.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** 获取备份列表失败回调 */
internal fun backupListFailure(context: Context, e: Throwable, isSyncing: MutableState<Boolean>) {
    isSyncing.value = false
    // A null exception message is shown as the text null.
    Toast.makeText(context, "获取备份列表失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
