/*
 * Serializable exchange request that carries only the tier id.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRequest(
    val tierId: Int
)
