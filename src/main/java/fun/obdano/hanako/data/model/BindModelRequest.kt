/*
 * Serializable request body that carries one model identifier string.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BindModelRequest(
    val modelId: String
)
