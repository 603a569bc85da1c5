/*
 * Kotlinx-serializable data returned for an avatar upload, holding its url and filename.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadAvatarData(
    val url: String,
    val filename: String,
)
