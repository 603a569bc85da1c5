/*
 * Serializable settings value; memory defaults to on, while the model, provider and agent
 * selections default to null.
 */
package `fun`.obdano.hanako.chat

import kotlinx.serialization.Serializable

@Serializable
data class ChatSettings(
    val memoryEnabled: Boolean = true,
    val selectedModelId: String? = null,
    val selectedProviderId: String? = null,
    val selectedAgentId: String? = null
)
