/*
 * Wraps a code and message around a tier list; missing data decodes as null.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MembershipTiersResponse(
    val code: Int,
    val message: String,
    val data: List<MembershipTier>? = null,
)
