package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * 用户信息数据类
 */
@Serializable
data class User(
    val id: String,
    val email: String,
    val nickname: String? = null,
    val avatar: String? = null,
    val points: Int = 0,
    val apiCallCostPerRequest: Int = 0,
    val status: Int = 1,
    val lastLoginAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
) {
    val avatarUrl: String? get() = avatar
}
