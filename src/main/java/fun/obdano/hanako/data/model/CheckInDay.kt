/*
 * Serializable day entry pairing a date string with a checked flag, which defaults to false.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInDay(
    val date: String,
    val checked: Boolean = false
)
