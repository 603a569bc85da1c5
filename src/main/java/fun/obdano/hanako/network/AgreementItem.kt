/*
 * Serializable agreement entry with a required title; content and link_url decode to null when
 * absent.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class AgreementItem(
    val title: String,
    val content: String? = null,
    val link_url: String? = null,
)
