/*
 * Serializable record of a processing step: a title, optional detail and the time it was created.
 */
package `fun`.obdano.hanako.data

import kotlinx.serialization.Serializable

@Serializable
data class ProcessingEvent(
    val title: String,
    val detail: String = "",
    val createdAtMillis: Long = System.currentTimeMillis(),
)
