/*
 * Holds the uploaded image's url and filename from the server reply.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class ImageUploadData(
    val url: String,
    val filename: String
)
