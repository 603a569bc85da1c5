/*
 * Describes one exchange tier; a missing points or duration field decodes as zero.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeOption(
    val tierId: Int,
    val tierName: String,
    val pointsRequired: Int = 0,
    val durationDays: Int = 0
)
