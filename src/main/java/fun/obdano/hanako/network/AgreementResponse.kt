/*
 * Serializable response envelope with a required code and message; data becomes null when the
 * payload omits it.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class AgreementResponse(
    val code: Int,
    val message: String,
    val data: AgreementsData? = null,
)
