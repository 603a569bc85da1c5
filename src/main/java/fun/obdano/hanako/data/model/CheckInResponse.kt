/*
 * Serializable response holding a status code and message, with result data that defaults to null.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckInResponse(val code: Int, val message: String, val data: CheckInResult? = null)
