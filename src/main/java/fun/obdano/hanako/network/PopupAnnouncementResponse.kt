/*
 * Serializable reply carrying a status code, message and optional popup announcement.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

/**
 * A missing data field decodes as null through its default.
 */
@Serializable
data class PopupAnnouncementResponse(
    val code: Int,
    val message: String,
    val data: PopupAnnouncement? = null
)
