package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * 签到状态响应
 */
@Serializable
data class CheckInStatusResponse(
    val code: Int,
    val message: String,
    val data: CheckInStatus? = null
)
