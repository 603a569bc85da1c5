/*
 * Serializable envelope holding a status code, a message and an exchange result that defaults to
 * null when absent.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangePackageResponse(
    val code: Int,
    val message: String,
    val data: ExchangePackageResult? = null,
)
