/*
 * Serializable entry that links a purpose to a provider's model, with tierId defaulting to "0".
 */
package `fun`.obdano.hanako.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatModelConfig(
    val id: String,
    val purpose: String,
    val providerId: String,
    val model: String,
    val tierId: String = "0",
)
