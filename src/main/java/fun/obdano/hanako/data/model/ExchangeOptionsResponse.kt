/*
 * Serializable envelope holding a status code, a message and an option list that defaults to null
 * when absent.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeOptionsResponse(
    val code: Int,
    val message: String,
    val data: List<ExchangeOption>? = null,
)
