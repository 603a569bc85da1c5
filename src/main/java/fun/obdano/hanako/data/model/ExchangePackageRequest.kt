/*
 * Serializable body that carries only the numeric id of the package to exchange.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangePackageRequest(
    val packageId: Int,
)
