/*
 * Serializable enum of four statuses, each encoded by its constant name.
 */
package `fun`.obdano.hanako.data

import kotlinx.serialization.Serializable

@Serializable
enum class ProcessingStatus {
    RUNNING,
    SUCCESS,
    ERROR,
    TIMEOUT,
}
