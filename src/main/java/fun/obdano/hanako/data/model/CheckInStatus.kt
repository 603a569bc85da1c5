/*
 * Serializable check-in state for today and the month; absent fields decode as false, zero or an
 * empty list.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInStatus(
    val checkedToday: Boolean = false,
    val consecutiveDays: Int = 0,
    val monthCheckIns: Int = 0,
    val monthDays: List<CheckInDay> = emptyList(),
)
