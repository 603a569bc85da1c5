/*
 * Holds the reply text from a completions response's data field.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class BackendCompletionsData(
    val content: String,
)
