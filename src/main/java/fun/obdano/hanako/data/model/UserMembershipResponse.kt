/*
 * Wraps a membership in a code-and-message envelope; data decodes as null when the key is absent.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserMembershipResponse(
    val code: Int,
    val message: String,
    val data: UserMembership? = null
)
