/*
 * Ends the syncing state and shows a short toast saying that no cloud backup was found.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun showNoCloudBackup(context: Context, isSyncing: MutableState<Boolean>) {
    isSyncing.clearSyncing()
    Toast.makeText(context, "没有找到云端备份", Toast.LENGTH_SHORT).show()
}
