/*
 * Enumerates three run states: idle, running and completed.
 */
package `fun`.obdano.hanako.overlay

enum class AutoRunState {
    IDLE,
    RUNNING,
    COMPLETED
}
