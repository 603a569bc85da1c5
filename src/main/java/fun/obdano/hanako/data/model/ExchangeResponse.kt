/*
 * Exchange response with a required code and message, plus data that defaults to null when absent
 * during decoding.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeResponse(
    val code: Int,
    val message: String,
    val data: MembershipExchangeResult? = null
)
