/*
 * Serializable request for an emailed code, whose type defaults to "register".
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeRequest(
    val email: String,
    val type: String = "register"
)
