package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * 消耗积分结果
 */
@Serializable
data class ConsumePointsResult(
    val consumed: Int = 0,
    val totalPoints: Int = 0
)
