package `fun`.obdano.hanako.automation

/** Inputs of [BubbleStateMachine]. */
sealed class BubbleEvent {
    object CaptureStarted : BubbleEvent()
    object CaptureSucceeded : BubbleEvent()
    object CaptureSuccessAnimationDone : BubbleEvent()
    object ProcessingStarted : BubbleEvent()
    data class ShowLetters(val text: String) : BubbleEvent()
    object ClipboardSet : BubbleEvent()
    object Finished : BubbleEvent()
    data class Failed(val message: String) : BubbleEvent()
    object Reset : BubbleEvent()
}
