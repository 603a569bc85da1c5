package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * 提示词列表响应（包装在统一Response中）
 */
@Serializable
data class PromptsListResponse(
    val code: Int,
    val message: String,
    val data: PromptsListData? = null
)
