/*
 * Invoking this stores its semester in the shared state, marking that semester as the one awaiting
 * delete confirmation.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.runtime.MutableState

import `fun`.obdano.hanako.timetable.data.Semester

class DeleteConfirmAction(
    private val semester: Semester,
    private val showDeleteConfirm: MutableState<Semester?>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = semester
    }
}
