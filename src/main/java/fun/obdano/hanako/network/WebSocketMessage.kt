/*
 * Serializable record of a type string, an optional chat item and an optional room id; missing
 * fields take their defaults.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class WebSocketMessage(
    val type: String = "",
    val data: ChatMessageItem? = null,
    val roomId: String? = null
)
