/*
 * Serializable reply of a code, a message and a package list that defaults to null.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PackagesResponse(
    val code: Int,
    val message: String,
    val data: List<MembershipPackage>? = null
)
