/*
 * Waits a fixed two seconds while the success animation plays, then tells the bubble state machine
 * the animation is done and logs the state it reached.
 */
package `fun`.obdano.hanako.overlay

import `fun`.obdano.hanako.automation.BubbleEvent
import `fun`.obdano.hanako.debug.AppDebugLogStore

import kotlinx.coroutines.delay

/** Finishes capture feedback by waiting for the overlay success animation. */
internal class CaptureAnimationFinisher(
    private val viewModel: OverlayViewModel,
) {
    suspend operator fun invoke() {
        delay(2000L)
        viewModel.bubbleStateMachine.dispatch(BubbleEvent.CaptureSuccessAnimationDone)
        AppDebugLogStore.i(viewModel.tag, "capturePage dispatched CaptureSuccessAnimationDone, new state=${viewModel.bubbleStateMachine.currentState::class.simpleName}")
    }
}
