/*
 * Serializable share request carrying courses as a single string and an optional semester name
 * that defaults to null.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateShareRequest(
    val courses: String,
    val semesterName: String? = null
)
