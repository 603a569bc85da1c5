/*
 * Serializable dated calendar entry; the defaults give each new instance a random id and today's
 * date.
 */
package `fun`.obdano.hanako.timetable.data

import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Holiday(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val dateEpochDay: Long = LocalDate.now().toEpochDay(),
    val type: HolidayType = HolidayType.HOLIDAY,
    val description: String = "",
    val isRestDay: Boolean = true,
    val note: String = ""
) {
    /**
     * Has no backing field, so kotlinx.serialization skips it; it is rebuilt from dateEpochDay on
     * each read.
     */
    val date: LocalDate get() = LocalDate.ofEpochDay(dateEpochDay)
}
