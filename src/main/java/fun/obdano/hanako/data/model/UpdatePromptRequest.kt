/*
 * Kotlinx-serializable payload holding the name and content required to update a prompt.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePromptRequest(
    val name: String,
    val content: String,
)
