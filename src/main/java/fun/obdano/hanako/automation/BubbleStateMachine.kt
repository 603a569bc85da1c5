package `fun`.obdano.hanako.automation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Bubble state machine: capture → processing → result (letters, clipboard, done) or error. */
class BubbleStateMachine {
    private val _state = MutableStateFlow<BubbleState>(BubbleState.Idle)
    val state: StateFlow<BubbleState> = _state.asStateFlow()
    val currentState: BubbleState get() = _state.value

    fun dispatch(event: BubbleEvent) {
        _state.value = next(_state.value, event)
    }

    /** An event that does not apply to the current state leaves it unchanged. */
    private fun next(state: BubbleState, event: BubbleEvent): BubbleState = when (event) {
        BubbleEvent.CaptureStarted -> if (state is BubbleState.Processing) state else BubbleState.Capturing
        BubbleEvent.CaptureSucceeded -> if (state is BubbleState.Capturing) BubbleState.CaptureSuccess else state
        BubbleEvent.CaptureSuccessAnimationDone -> if (state is BubbleState.CaptureSuccess) BubbleState.Idle else state
        BubbleEvent.ProcessingStarted -> BubbleState.Processing
        is BubbleEvent.ShowLetters -> if (state is BubbleState.Processing) BubbleState.Letters(event.text) else state
        BubbleEvent.ClipboardSet -> if (state is BubbleState.Processing) BubbleState.ClipboardSet else state
        BubbleEvent.Finished -> if (state is BubbleState.Processing) BubbleState.Done else state
        is BubbleEvent.Failed -> BubbleState.Error(event.message)
        BubbleEvent.Reset -> BubbleState.Idle
    }
}
