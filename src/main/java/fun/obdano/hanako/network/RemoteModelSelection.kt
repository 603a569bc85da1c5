/*
 * Serializable record linking a purpose to a provider, model and tier.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

/**
 * Input lacking tierId decodes with "0".
 */
@Serializable
data class RemoteModelSelection(
    val id: String,
    val purpose: String,
    val providerId: String,
    val model: String,
    val tierId: String = "0",
)
