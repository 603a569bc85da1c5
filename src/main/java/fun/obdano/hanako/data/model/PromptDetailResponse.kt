/*
 * Serializable envelope carrying a status code, message and one optional CustomPrompt, null when
 * absent.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PromptDetailResponse(
    val code: Int,
    val message: String,
    val data: CustomPrompt? = null
)
