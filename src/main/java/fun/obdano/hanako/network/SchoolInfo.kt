package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

/**
 * 学校信息类
 */
@Serializable
data class SchoolInfo(
    val id: Int = 0,
    val name: String,
    val category: String = "",
    val system: String = "",
    val url: String = ""
)
