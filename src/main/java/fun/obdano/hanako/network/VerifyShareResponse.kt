/*
 * Serializable result holding courses as one string plus their count; semesterName becomes null
 * when the field is absent.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyShareResponse(
    val courses: String,
    val semesterName: String? = null,
    val courseCount: Int,
)
