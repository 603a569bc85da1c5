/*
 * Envelope pairing a required status code and message with optional about-items data.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class AboutItemsResponse(
    val code: Int,
    val message: String,
    val data: AboutItemsData? = null // data 字段可能缺失，默认为 null
)
