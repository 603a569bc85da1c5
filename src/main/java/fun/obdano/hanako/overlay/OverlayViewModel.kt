/*
 * Runs the floating bubble's capture-and-ask flow. A tap either queues one screenshot page, or
 * starts a full run: capture the current screen, add it after the queued pages, save all pages as
 * JPEGs, and write a running history entry. The run then asks the model pipeline for either a
 * vision answer or an automation action. UI state lives in _uiState, and bubbleStateMachine gets
 * an event at each step, ending in Finished, ShowLetters, ClipboardSet or Failed. History is
 * upserted by id, so the entry written before the model call is later replaced under the same id
 * by the result or the failure.
 */
package `fun`.obdano.hanako.overlay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import `fun`.obdano.hanako.R
import `fun`.obdano.hanako.automation.BubbleEvent
import `fun`.obdano.hanako.automation.BubbleState
import `fun`.obdano.hanako.automation.BubbleStateMachine
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AutomationActionRecord
import `fun`.obdano.hanako.data.ProcessingResult
import `fun`.obdano.hanako.data.ProcessingStatus
import `fun`.obdano.hanako.data.SettingsRepository
import `fun`.obdano.hanako.debug.AppDebugLogStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** What the bubble and its panel show. */
data class OverlayUiState(
    val settings: AppSettings = AppSettings(),
    val bubbleState: BubbleState = BubbleState.Idle,
    val liveAnswerText: String = "",
    val answer: MarkdownParseResult? = null,
    val summary: String? = null,
    val errorMessage: String? = null,
)

/** Runs the bubble's jobs: page capture, vision Q&A and auto-answer, with their history entries. */
class OverlayViewModel(
    internal val appContext: Context,
    private val settingsRepository: SettingsRepository,
    internal val pipeline: ProcessingPipeline,
) : ViewModel() {
    /**
     * Log tag passed to AppDebugLogStore when a run fails.
     */
    internal val tag = "HanakoOverlay"
    /**
     * Internal because the helper objects below receive this whole view model, while outside
     * callers only see the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(OverlayUiState())
    val uiState: StateFlow<OverlayUiState> = _uiState.asStateFlow()
    internal val bubbleStateMachine = BubbleStateMachine()

    /** Pages captured with capturePage(), sent along with the next question. */
    private val pages = mutableListOf<Bitmap>()

    /**
     * Both collectors run in viewModelScope, so they last as long as the view model and stop when
     * it is cleared.
     */
    init {
        viewModelScope.launch { settingsRepository.settings.collect(SettingsCollector(this@OverlayViewModel)) }
        viewModelScope.launch { bubbleStateMachine.state.collect(BubbleCollector(this@OverlayViewModel)) }
    }

    /**
     * AUTO and NORMAL both start a full run and differ only in which pipeline job handles it;
     * SCREEN_CAPTURE_ONLY just queues a page. The returned Job lets the caller wait for or cancel
     * the work.
     */
    fun onBubbleClick(mode: OverlayLaunchMode): Job = when (mode) {
        OverlayLaunchMode.AUTO -> process(automation = true)
        OverlayLaunchMode.NORMAL -> process(automation = false)
        OverlayLaunchMode.SCREEN_CAPTURE_ONLY -> capturePage()
    }

    /**
     * A failed capture leaves the queued pages as they were; a successful one appends to them, and
     * nothing is sent to the model until the next full run.
     */
    fun capturePage(): Job = viewModelScope.launch {
        bubbleStateMachine.dispatch(BubbleEvent.CaptureStarted)
        val bitmap = LatestBitmapCapture(this@OverlayViewModel)()
        if (bitmap == null) {
            fail("截图失败，请检查截屏权限")
            return@launch
        }
        // Pages keep their capture order. For example, two captures and then a run send [page1,
        // page2, current screen].
        pages += bitmap
        bubbleStateMachine.dispatch(BubbleEvent.CaptureSucceeded)
        CaptureAnimationFinisher(this@OverlayViewModel)()
    }

    fun dismissPanel() {
        // Clears only the panel output; queued pages and settings are kept.
        _uiState.update { it.copy(liveAnswerText = "", answer = null, summary = null, errorMessage = null) }
        bubbleStateMachine.dispatch(BubbleEvent.Reset)
    }

    private fun process(automation: Boolean): Job = viewModelScope.launch {
        // Clears the previous answer before capturing, so the panel never mixes an old answer with
        // the new run.
        _uiState.update { it.copy(liveAnswerText = "", answer = null, summary = null, errorMessage = null) }
        bubbleStateMachine.dispatch(BubbleEvent.CaptureStarted)
        val bitmap = FullScreenCapture(this@OverlayViewModel)()
        if (bitmap == null) {
            fail("截图失败，请检查截屏权限")
            return@launch
        }
        // pages + bitmap builds a new list, so the clear on the next line does not empty bitmaps.
        // The queue is also emptied when the run later fails, so those pages are not sent again.
        val bitmaps = pages + bitmap
        pages.clear()
        bubbleStateMachine.dispatch(BubbleEvent.ProcessingStarted)
        // One random id names both the history entry and every screenshot file of this run.
        val historyId = UUID.randomUUID().toString()
        val screenshotPaths = saveScreenshots(historyId, bitmaps)
        // Models are resolved from whatever settings the UI state holds when the run starts.
        val models = pipeline.resolveModels(_uiState.value.settings)
        // The entry shows as running until the result (or the failure) replaces it under the same id.
        val baseResult = ProcessingResult(id = historyId, screenshotPaths = screenshotPaths)
        // Written before any model call, so the history shows the run while it is still in
        // progress.
        upsertHistory(baseResult)
        try {
            if (automation) {
                // Only the automation branch runs under models.timeoutMillis; when it expires,
                // withTimeout throws TimeoutCancellationException, which is handled below. The
                // second value of the returned pair is not used.
                val (action, _) = withTimeout(models.timeoutMillis) {
                    AutomationStreamJob(this@OverlayViewModel, models, bitmaps, baseResult, historyId, screenshotPaths)()
                }
                // perform runs after the timed block has returned, so its own work does not count
                // toward the timeout.
                perform(action)
            } else {
                val result = VisionStreamJob(this@OverlayViewModel, models, bitmaps, baseResult, historyId, screenshotPaths)()
                upsertHistory(result)
                // The answer is parsed only after the final history entry is stored.
                _uiState.update { it.copy(answer = parseMarkdownWithCopyMarkers(result.answer)) }
                bubbleStateMachine.dispatch(BubbleEvent.Finished)
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is itself an Exception, so it must be caught before the
            // general clause, or a timeout would be recorded as ERROR.
            failRun(baseResult, ProcessingStatus.TIMEOUT, "AI 响应超时")
        } catch (e: Exception) {
            // Any other failure is logged and recorded as ERROR, with the exception's message or a
            // fixed fallback text.
            AppDebugLogStore.e(tag, "process failed: ${e.message}", e)
            failRun(baseResult, ProcessingStatus.ERROR, e.message ?: "处理失败")
        }
    }

    /**
     * Reuses baseResult's id, so the running entry is replaced with the final status, message and
     * finish time before the bubble shows the failure.
     */
    private suspend fun failRun(baseResult: ProcessingResult, status: ProcessingStatus, message: String) {
        upsertHistory(baseResult.copy(status = status, errorMessage = message, finishedAtMillis = System.currentTimeMillis()))
        fail(message)
    }

    /** Carries out the action of the model's tool call, then posts the completion notification. */
    private fun perform(action: AutomationActionRecord) {
        // action.type is compared with the pipeline's tool names. Any type that is not letters or
        // clipboard falls through to showing the text as a summary in the panel.
        when (action.type) {
            ProcessingPipeline.TOOL_LETTERS -> bubbleStateMachine.dispatch(BubbleEvent.ShowLetters(action.text))
            ProcessingPipeline.TOOL_CLIPBOARD -> {
                val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("answer", action.text))
                bubbleStateMachine.dispatch(BubbleEvent.ClipboardSet)
            }
            else -> {
                _uiState.update { it.copy(summary = action.text) }
                bubbleStateMachine.dispatch(BubbleEvent.Finished)
            }
        }
        // The completion notification is posted after every branch, including the summary
        // fallback, but only when it is enabled in the automation settings.
        if (_uiState.value.settings.automation.completionNotificationEnabled) notifyDone(action.text)
    }

    private fun notifyDone(text: String) {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. The channel is registered again before
        // each notification, and reusing the same id is accepted by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(DONE_CHANNEL_ID, appContext.getString(R.string.overlay_automation_done_title), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // setAutoCancel removes the notification when the user taps it.
        val notification = NotificationCompat.Builder(appContext, DONE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bubble_done)
            .setContentTitle(appContext.getString(R.string.overlay_automation_done_title))
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // A fixed id means a newer completion notice replaces the previous one instead of
        // stacking.
        manager.notify(DONE_NOTIFICATION_ID, notification)
    }

    /**
     * The error text in the UI state and the Failed event always carry the same message.
     */
    private fun fail(message: String) {
        _uiState.update { it.copy(errorMessage = message) }
        bubbleStateMachine.dispatch(BubbleEvent.Failed(message))
    }

    private fun saveScreenshots(historyId: String, bitmaps: List<Bitmap>): List<String> {
        // mkdirs creates the screenshots directory on first use; when it already exists, nothing
        // changes.
        val dir = File(appContext.filesDir, "screenshots").apply { mkdirs() }
        // Files are named id_index.jpg in list order, so three pages give id_0.jpg, id_1.jpg and
        // id_2.jpg, each written as JPEG at quality 85.
        return bitmaps.mapIndexed { index, bitmap ->
            val file = File(dir, "${historyId}_$index.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            file.absolutePath
        }
    }

    /** Newest first; an entry with the same id is replaced. */
    internal suspend fun upsertHistory(result: ProcessingResult) {
        // The history is rewritten inside the repository's update. For example, history [A, B]
        // upserted with a new B gives [new B, A].
        settingsRepository.update { settings ->
            settings.copy(history = listOf(result) + settings.history.filterNot { it.id == result.id })
        }
    }

    private companion object {
        /**
         * Channel id shared by channel creation and the builder, so they must match.
         */
        const val DONE_CHANNEL_ID = "overlay_automation_done"
        const val DONE_NOTIFICATION_ID = 2002
    }
}
