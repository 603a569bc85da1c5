/*
 * Holds five optional agreement entries decoded from JSON; any entry missing from the input
 * decodes as null.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class AgreementsData(
    val service: AgreementItem? = null,
    val privacy: AgreementItem? = null,
    val complaint: AgreementItem? = null,
    val guidelines: AgreementItem? = null,
    val contact: AgreementItem? = null
)
