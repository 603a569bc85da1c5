/*
 * Serializable request body with a required room name; type defaults to group and description is
 * optional.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateRoomRequest(
    val name: String,
    val type: String = "group",
    val description: String? = null
)
