package `fun`.obdano.hanako.capture

/** Outcome of [ScreenCaptureManager.requestStart]; the two failures carry a message for a toast. */
sealed class ScreenCaptureStartResult {
    object Started : ScreenCaptureStartResult()
    data class UserActionRequired(val message: String) : ScreenCaptureStartResult()
    data class Failed(val message: String) : ScreenCaptureStartResult()
}
