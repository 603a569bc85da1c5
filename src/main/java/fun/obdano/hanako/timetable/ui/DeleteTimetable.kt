/*
 * Deletes a timetable from the store by looking it up through its id.
 */
package `fun`.obdano.hanako.timetable.ui

import `fun`.obdano.hanako.timetable.data.Timetable
import `fun`.obdano.hanako.timetable.data.TimetableStore

internal suspend fun removeTimetable(timetableStore: TimetableStore, timetable: Timetable) {
    timetableStore.deleteTimetable(timetable.id)
}
