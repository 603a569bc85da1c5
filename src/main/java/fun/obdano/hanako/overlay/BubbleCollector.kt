/*
 * Copies each bubble state from the collected flow into the overlay UI state, leaving every other
 * field of that state unchanged.
 */
package `fun`.obdano.hanako.overlay

import `fun`.obdano.hanako.automation.BubbleState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.getAndUpdate

/** Mirrors bubble state into the overlay UI state. */
internal class BubbleCollector(
    private val viewModel: OverlayViewModel,
) : FlowCollector<BubbleState> {
    override suspend fun emit(state: BubbleState) {
        viewModel._uiState.getAndUpdate { it.copy(bubbleState = state) }
    }
}
