/*
 * Serializable enum of two capture methods; renaming a constant stops earlier encoded values from
 * decoding.
 */
package `fun`.obdano.hanako.data

import kotlinx.serialization.Serializable

@Serializable
enum class ScreenCaptureMethod {
    MEDIA_PROJECTION,
    SHIZUKU_ADB,
}
