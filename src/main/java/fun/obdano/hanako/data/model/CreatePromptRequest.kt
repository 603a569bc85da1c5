/*
 * Serializable payload holding a new prompt's name and content, both required with no defaults.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatePromptRequest(
    val name: String,
    val content: String
)
