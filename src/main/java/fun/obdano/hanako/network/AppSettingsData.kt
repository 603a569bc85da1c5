/*
 * Models app display settings for kotlinx.serialization; every field has a default, so keys
 * missing from the input keep these values.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class AppSettingsData(
    val app_name: String = "YPro AI",
    val app_slogan: String = "智能助手",
    val app_icon: String = "",
    val app_version: String = "1.0.0",
    val about_items: String? = null
)
