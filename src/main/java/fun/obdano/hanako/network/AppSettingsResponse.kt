/*
 * Wraps settings data with a status code and message; data is null when absent.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class AppSettingsResponse(
    val code: Int,
    val message: String,
    val data: AppSettingsData? = null
)
