package `fun`.obdano.hanako.automation

/** What the floating bubble shows: its icon, the letters the model chose, or an error. */
sealed class BubbleState {
    object Idle : BubbleState()
    object Capturing : BubbleState()
    /** A page was captured; the success animation runs until CaptureSuccessAnimationDone. */
    object CaptureSuccess : BubbleState()
    object Processing : BubbleState()
    data class Letters(val text: String) : BubbleState()
    object ClipboardSet : BubbleState()
    object Done : BubbleState()
    data class Error(val message: String) : BubbleState()
}
