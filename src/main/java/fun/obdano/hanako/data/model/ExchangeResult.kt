package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * 积分兑换结果。
 */
@Serializable
data class ExchangeResult(
    val pointsAdded: Int = 0,
    val totalPoints: Int = 0
)
