/*
 * Serializable envelope with a code, a message and a User that is null when absent.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileResponse(
    val code: Int,
    val message: String,
    val data: User? = null
)
