/*
 * Holds an email and password pair as a serializable login request.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * With no defaults, decoding fails if either field is absent.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
