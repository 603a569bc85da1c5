/*
 * Serializable user record; defaults let decoding succeed whenever any key is missing.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class OnlineUser(
    val id: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val role: String? = null
)
