/*
 * Serializable reply envelope: status code, message, and a CustomPrompt payload that may be
 * absent.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ActionResponse(
    val code: Int,
    val message: String,
    val data: CustomPrompt? = null
)
