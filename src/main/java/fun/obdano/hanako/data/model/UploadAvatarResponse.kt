package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * 上传头像响应
 */
@Serializable
data class UploadAvatarResponse(
    val code: Int,
    val message: String,
    val data: UploadAvatarData? = null
)
