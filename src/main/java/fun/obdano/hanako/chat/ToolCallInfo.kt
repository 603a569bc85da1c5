/*
 * Serializable record of one tool call: id, name, and JSON arguments defaulting to an empty
 * object.
 */
package `fun`.obdano.hanako.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ToolCallInfo(
    val id: String,
    val name: String,
    val arguments: JsonObject = JsonObject(emptyMap()),
)
