/*
 * Serializable poll reply whose code, message and message list fall back to defaults when absent.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class PollResponse(
    val code: Int = 0,
    val message: String = "",
    val data: List<ChatMessageItem> = emptyList()
)
