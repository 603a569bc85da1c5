package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

/**
 * 后端来的响应体
 */
@Serializable
data class BackendCompletionsResponse(
    val code: Int,
    val message: String,
    val data: BackendCompletionsData? = null
)
