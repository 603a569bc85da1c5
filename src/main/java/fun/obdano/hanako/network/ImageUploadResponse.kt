package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class ImageUploadResponse(
    val code: Int,
    val message: String,
    val data: ImageUploadData? = null
)
