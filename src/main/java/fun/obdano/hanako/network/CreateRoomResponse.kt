/*
 * Serializable room-creation reply where every field has a default, so JSON missing any key still
 * decodes.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateRoomResponse(
    val roomId: String = "",
    val name: String = "",
    val type: String = "group"
)
