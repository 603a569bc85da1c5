/*
 * Holds one semester as a serializable record whose dates are stored as epoch-day numbers;
 * LocalDate getters, a secondary constructor and copy overloads convert between LocalDate and that
 * stored form.
 */
package `fun`.obdano.hanako.timetable.data

import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Semester(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val startDateEpochDay: Long = LocalDate.now().toEpochDay(),
    val endDateEpochDay: Long = LocalDate.now().plusMonths(4).toEpochDay(),
    val totalWeeks: Int = 20,
    val currentWeek: Int = 1,
    val isDefault: Boolean = false,
    /** 手动修正第几周的日期（0=未修正）。 */
    val manualWeekSetDateEpochDay: Long = 0,
    /** 记住当天手动设定的周值。 */
    val manualWeekValue: Int = 0
) {
    /**
     * Every field not passed here, including name and end date, takes its default.
     */
    constructor(id: String, startDate: LocalDate, currentWeek: Int) :
        this(id = id, startDateEpochDay = startDate.toEpochDay(), currentWeek = currentWeek)

    val startDate: LocalDate get() = LocalDate.ofEpochDay(startDateEpochDay)
    val endDate: LocalDate get() = LocalDate.ofEpochDay(endDateEpochDay)

    fun copy(startDate: LocalDate, currentWeek: Int = this.currentWeek) =
        copy(startDateEpochDay = startDate.toEpochDay(), currentWeek = currentWeek)

    /**
     * The Long is taken as an epoch day, not a timestamp.
     */
    fun copy(startDate: Long) = copy(startDateEpochDay = startDate)
}
