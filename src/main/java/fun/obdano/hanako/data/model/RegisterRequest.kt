/*
 * Serializable sign-up body; nickname is the only nullable field, defaulting to null.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val nickname: String? = null,
    val verificationCode: String
)
