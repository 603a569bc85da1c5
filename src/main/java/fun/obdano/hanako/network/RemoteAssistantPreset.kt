/*
 * Serializable assistant preset; a missing tierId decodes as 0.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAssistantPreset(
    val id: String,
    val name: String,
    val prompt: String,
    val tierId: Int = 0
)
