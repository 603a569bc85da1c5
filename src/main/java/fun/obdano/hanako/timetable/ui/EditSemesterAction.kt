/*
 * Invoking this stores its semester in the shared editing state, which anything reading that state
 * then observes.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.runtime.MutableState

import `fun`.obdano.hanako.timetable.data.Semester

class EditSemesterAction(
    private val semester: Semester,
    private val editingSemester: MutableState<Semester?>
) : () -> Unit {
    override fun invoke() {
        editingSemester.value = semester
    }
}
