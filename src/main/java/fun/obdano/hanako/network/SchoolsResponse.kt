package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

/**
 * 获取学校列表的响应类
 */
@Serializable
data class SchoolsResponse(
    val code: Int,
    val message: String,
    val data: List<SchoolInfo>? = null
)
