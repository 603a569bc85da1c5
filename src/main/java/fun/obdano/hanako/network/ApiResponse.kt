/*
 * Response envelope with a numeric code, a message and a raw JSON payload, null when absent.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiResponse(
    val code: Int,
    val message: String,
    val data: JsonElement? = null
)
