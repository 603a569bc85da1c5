/*
 * Enumerates three launch modes: normal, automatic, and screen capture only.
 */
package `fun`.obdano.hanako.overlay

enum class OverlayLaunchMode {
    NORMAL,
    AUTO,
    SCREEN_CAPTURE_ONLY
}
