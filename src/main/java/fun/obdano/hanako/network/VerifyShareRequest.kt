/*
 * Serializable request body that wraps a single share code string.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyShareRequest(
    val shareCode: String,
)
