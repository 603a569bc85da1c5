/*
 * Holds decoded version-check details; the defaults let absent JSON keys decode as no update with
 * empty strings.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class VersionCheckData(
    val has_update: Boolean = false,
    val force_update: Boolean = false,
    val version_name: String = "",
    val update_title: String = "",
    val update_content: String = "",
    val download_url: String = "",
)
