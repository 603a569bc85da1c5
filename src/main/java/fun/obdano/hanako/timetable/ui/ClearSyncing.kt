/*
 * Resets a Boolean syncing flag to false, ending the in-progress state.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.runtime.MutableState

fun MutableState<Boolean>.clearSyncing() {
    this.value = false
}
