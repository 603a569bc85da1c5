/*
 * Checks the vision models, streams one automation request into the overlay's live answer, and
 * turns the finished stream into an action record plus a processing result. The result is logged
 * and saved to history before both are handed back to the caller.
 */
package `fun`.obdano.hanako.overlay

import android.graphics.Bitmap

import `fun`.obdano.hanako.data.AutomationActionRecord
import `fun`.obdano.hanako.data.ProcessingResult
import `fun`.obdano.hanako.debug.AppDebugLogStore

import kotlinx.coroutines.flow.getAndUpdate

/** Executes a streaming automation job, stores the result in history and returns it with its action. */
internal class AutomationStreamJob(
    private val viewModel: OverlayViewModel,
    private val models: ProcessingPipeline.ResolvedModels,
    private val bitmaps: List<Bitmap>,
    private val baseResult: ProcessingResult,
    private val historyId: String,
    private val screenshotPaths: List<String>,
) {
    suspend operator fun invoke(): Pair<AutomationActionRecord, ProcessingResult> {
        viewModel.pipeline.validateVisionModels(models)
        val automationResult = viewModel.pipeline.streamAutomationDirect(
            models = models,
            imageBitmaps = bitmaps,
            onTextDelta = { delta ->
                viewModel._uiState.getAndUpdate {
                    // Each delta is appended to the live text as it stands at update time, so the
                    // chunks "Ta" then "p" leave "Tap" on screen.
                    it.copy(liveAnswerText = it.liveAnswerText + delta)
                }
            },
        )
        val (action, result) = viewModel.pipeline.buildAutomationResult(
            baseResult = baseResult,
            models = models,
            automationResult = automationResult,
            historyId = historyId,
            screenshotPaths = screenshotPaths,
        )
        AppDebugLogStore.i(viewModel.tag, "processAutoBitmaps gateway success resultId=${result.id} action=${action.type}")
        // The result is stored in history before returning, so it is kept whatever the caller then
        // does with the action.
        viewModel.upsertHistory(result)
        return action to result
    }
}
