/*
 * Serializable points summary in which every field has a default, so an absent field reads as zero
 * or an empty list.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PointsInfo(
    val points: Int = 0,
    val apiCallCostPerRequest: Int = 0,
    val recentTransactions: List<PointsTransaction> = emptyList()
)
