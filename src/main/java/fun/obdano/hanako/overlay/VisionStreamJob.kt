/*
 * Checks the vision models, streams one chat request, and appends each text delta to the overlay's
 * live answer before wrapping the full answer in a processing result. Unlike the automation job,
 * it neither logs nor writes history and leaves both to its caller.
 */
package `fun`.obdano.hanako.overlay

import android.graphics.Bitmap

import `fun`.obdano.hanako.data.ProcessingResult

import kotlinx.coroutines.flow.getAndUpdate

/** Executes a streaming vision (chat) job, appending streamed text to the live answer. */
internal class VisionStreamJob(
    private val viewModel: OverlayViewModel,
    private val models: ProcessingPipeline.ResolvedModels,
    private val bitmaps: List<Bitmap>,
    private val baseResult: ProcessingResult,
    private val historyId: String,
    private val screenshotPaths: List<String>,
) {
    suspend operator fun invoke(): ProcessingResult {
        viewModel.pipeline.validateVisionModels(models)
        val answer = viewModel.pipeline.streamVisionDirect(
            models = models,
            imageBitmaps = bitmaps,
            onTextDelta = { delta ->
                viewModel._uiState.getAndUpdate {
                    it.copy(liveAnswerText = it.liveAnswerText + delta)
                }
            },
        )
        // The returned result builds on baseResult and carries the given history id and screenshot
        // paths.
        return viewModel.pipeline.buildChatResult(
            baseResult = baseResult,
            models = models,
            answer = answer,
            historyId = historyId,
            screenshotPaths = screenshotPaths,
        )
    }
}
