/*
 * Serializable response envelope whose data defaults to null when the payload omits it.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PointsInfoResponse(
    val code: Int,
    val message: String,
    val data: PointsInfo? = null
)
