/*
 * Enumerates three switch directions: previous, next, and a picker choice.
 */
package `fun`.obdano.hanako.overlay

enum class AssistantSwitchDirection {
    PREVIOUS,
    NEXT,
    PICKER
}
