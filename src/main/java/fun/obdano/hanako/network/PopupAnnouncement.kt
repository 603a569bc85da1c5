/*
 * Serializable popup announcement whose integer show_once flag means show once only when it equals
 * 1.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class PopupAnnouncement(
    val id: Int,
    val title: String,
    val content: String,
    val show_once: Int = 0,
    val link_url: String? = null
) {
    fun shouldShowOnce(): Boolean = show_once == 1
    /**
     * Null and blank links both count as no link.
     */
    fun hasLink(): Boolean = !link_url.isNullOrBlank()
}
