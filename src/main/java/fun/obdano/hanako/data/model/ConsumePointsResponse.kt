package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * 消耗积分响应
 */
@Serializable
data class ConsumePointsResponse(
    val code: Int,
    val message: String,
    val data: ConsumePointsResult? = null
)
