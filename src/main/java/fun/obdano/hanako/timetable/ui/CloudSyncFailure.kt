/*
 * Ends a download that failed with any Throwable by clearing the syncing flag and toasting the
 * error message.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** 下载同步失败回调 */
internal fun cloudSyncFailure(context: Context, e: Throwable, isSyncing: MutableState<Boolean>) {
    // Writing this MutableState lets any composable reading the flag recompose out of its syncing
    // state.
    isSyncing.value = false
    Toast.makeText(context, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
