/*
 * Clears the shared syncing flag so both sync buttons enable again.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.runtime.MutableState

internal suspend fun cloudSyncSyncDone(isSyncing: MutableState<Boolean>) {
    isSyncing.value = false
}
