/*
 * Serializable outcome of a check-in; absent fields decode as zero.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInResult(
    val pointsEarned: Int = 0,
    val consecutiveDays: Int = 0,
    val totalPoints: Int = 0,
)
