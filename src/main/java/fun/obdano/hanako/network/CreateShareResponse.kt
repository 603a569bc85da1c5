/*
 * Serializable record pairing a share code string with an integer course count.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateShareResponse(
    val shareCode: String,
    val courseCount: Int
)
