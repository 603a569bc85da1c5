/*
 * Invoking this returns at once after launching a coroutine in the given scope, which tells the
 * store to make this semester current by its id.
 */
package `fun`.obdano.hanako.timetable.ui

import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.TimetableStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StartSemesterAction(
    private val scope: CoroutineScope,
    private val timetableStore: TimetableStore,
    private val semester: Semester
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            timetableStore.setCurrentSemester(semester.id)
        }
    }
}
