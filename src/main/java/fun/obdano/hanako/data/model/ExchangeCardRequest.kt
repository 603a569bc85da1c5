/*
 * Serializable body holding the single card key sent for a card exchange.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeCardRequest(
    val cardKey: String
)
