/*
 * Serializable pairing of a User with a token string, both required when decoded.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthData(
    val user: User,
    val token: String
)
