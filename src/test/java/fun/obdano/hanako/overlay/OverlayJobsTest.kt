/*
 * Runs OverlayService under Robolectric through whole answer runs. setUp registers a fresh account
 * against Backend, chooses Shizuku ADB capture and shows a white PNG through ScreenStandIn.
 * startOverlay asks ScreenCaptureManager to start, hands the queued intent to the service, and
 * waits until the view model holds the stored settings. tapBubble then touches the single overlay
 * window, and waitUntil pumps the main looper until the bubble reaches its expected state. Results
 * are read from the bubble state, the settings history and the posted notifications.
 */
package `fun`.obdano.hanako.overlay

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import `fun`.obdano.hanako.HanakoApplication
import `fun`.obdano.hanako.automation.BubbleState
import `fun`.obdano.hanako.capture.ScreenCaptureManager
import `fun`.obdano.hanako.capture.ScreenCaptureStartResult
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.ProcessingStatus
import `fun`.obdano.hanako.data.ScreenCaptureMethod
import `fun`.obdano.hanako.network.AuthApi
import `fun`.obdano.hanako.network.ConfigApi
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.stubs.Backend
import `fun`.obdano.hanako.stubs.ScreenStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayJobsTest {
    /**
     * The application context; the settingsRepository getter casts it to HanakoApplication to
     * reach its container.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val settingsRepository get() = (context as HanakoApplication).container.settingsRepository
    /**
     * Null until the first startOverlay; later starts reuse this controller so the same service
     * gets the new command, and tearDown destroys it.
     */
    private var overlay: ServiceController<OverlayService>? = null

    // After other Compose tests in this JVM, the default window recomposer of the main thread gets no more frames, so
    // the bubble would keep the launch mode it was first composed with. The rule's recomposer serves the overlay's
    // window instead, and its waitForIdle runs the recomposition.
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Network clients are pointed at Backend before any account call is made.
        NetworkClientProvider.baseUrl = Backend.start()
        runBlocking {
            // nanoTime gives each run its own address, so register never meets an address that is
            // already taken.
            val email = "overlay${System.nanoTime()}@hanako.test"
            val api = AuthApi()
            api.sendVerificationCode(email).getOrThrow()
            // Backend.sentCode reads back the code that sendVerificationCode produced; the !!
            // fails the test if no code was sent.
            val auth = api.register(email, "secret1", null, Backend.sentCode(email)!!).getOrThrow().data!!
            AuthRepository.getInstance(context).saveAuth(auth.user, auth.token)
            // Shizuku ADB is the method that requestStart checks here; capture then depends on
            // ScreenStandIn being shown.
            settingsRepository.update { it.copy(screenCaptureMethod = ScreenCaptureMethod.SHIZUKU_ADB) }
        }
        val screen = File(context.cacheDir, "screen.png")
        // A 64×48 all-white bitmap is enough for a screen to capture and send.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        screen.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ScreenStandIn.show(screen)
        // Without this, requestStart returns UserActionRequired, as the last test shows.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        // Safe call, because requestStartNeedsOverlayPermissionAndShizuku never builds a service.
        overlay?.destroy()
        ScreenStandIn.hide()
        Backend.reset()
    }

    /** The remote config names the model stand-in's provider and its vision model. */
    private fun configureVisionModel() = runBlocking {
        val remote = ConfigApi().fetchAppConfig().getOrThrow()
        // The remote config replaces the settings wholesale, but the capture method chosen in
        // setUp is kept.
        settingsRepository.update { remote.copy(screenCaptureMethod = it.screenCaptureMethod) }
    }

    private fun history() = runBlocking { settingsRepository.settings.first().history }

    /**
     * Starts (or restarts) the overlay as the home screen's button does, with the capture method from
     * the settings, and returns the bubble's view model once it holds those settings.
     */
    private fun startOverlay(mode: OverlayLaunchMode): OverlayViewModel {
        val settings = runBlocking { settingsRepository.settings.first() }
        // requestStart must report Started; the service start it issues is only recorded by
        // Robolectric, not run.
        assertEquals(ScreenCaptureStartResult.Started, ScreenCaptureManager.requestStart(context, settings.screenCaptureMethod, mode))
        // nextStartedService takes the recorded intent off the queue, so each startOverlay sees
        // only its own start.
        val intent = shadowOf(context as Application).nextStartedService
        // The first call builds and creates the service; a restart keeps the existing instance and
        // only swaps its intent.
        val controller = overlay?.withIntent(intent) ?: Robolectric.buildService(OverlayService::class.java, intent).create()
        overlay = controller.startCommand(0, 1)
        compose.waitForIdle()
        val viewModel = controller.get().viewModel
        // Settings reach the view model asynchronously; waiting keeps a tap from running with
        // stale settings, such as a missing vision model.
        waitUntil { viewModel.uiState.value.settings == settings }
        return viewModel
    }

    /** Taps the bubble in the overlay window. */
    private fun tapBubble() {
        // single() fails if the overlay added no window or more than one.
        val window = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views.single()
        val now = SystemClock.uptimeMillis()
        // A DOWN and an UP at the same point, 50 ms apart, with no movement in between, so the
        // bubble reads them as a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20f, 20f, 0))
    }

    private fun waitUntil(done: () -> Boolean) {
        // Polls for up to 20 s. Each pass idles the main looper so posted work runs, then sleeps
        // 20 ms so background calls can progress. The final assert reports a timeout if the
        // condition never held.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    @Test
    fun autoAnswerShowsTheToolCallsLettersAndWritesOneHistoryEntry() {
        configureVisionModel()
        // Backend answers the next model request with this tool call and its arguments.
        Backend.queueToolCall("show_bubble_letters", """{"text":"BD"}""")
        val viewModel = startOverlay(OverlayLaunchMode.AUTO)
        tapBubble()
        // Waiting for Error as well lets a failed run reach the assert below and show its message,
        // instead of timing out.
        waitUntil { viewModel.uiState.value.bubbleState.let { it is BubbleState.Letters || it is BubbleState.Error } }

        assertEquals(BubbleState.Letters("BD"), viewModel.uiState.value.bubbleState)
        val entry = history().single()
        // Status and action type are compared as one pair, so a mismatch shows both.
        assertEquals(ProcessingStatus.SUCCESS to ProcessingPipeline.TOOL_LETTERS, entry.status to entry.automationAction?.type)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // The completion notification carries the letters as its text.
        assertEquals("BD", notifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "AI 答题完成" }.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun capturedPagesGoWithTheVisionQuestionWhoseAnswerYieldsCopyTokens() {
        configureVisionModel()
        // The queued reply holds two copy markers; the second contains a space and a non-ASCII
        // unit.
        Backend.queueReply("选 [copy:C]，面积是 [copy:42 m²]")
        // Capture-only mode saves the page without asking the model.
        val viewModel = startOverlay(OverlayLaunchMode.SCREEN_CAPTURE_ONLY)
        tapBubble()
        waitUntil { viewModel.uiState.value.bubbleState == BubbleState.CaptureSuccess }
        // The success animation ends after 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(BubbleState.Idle, viewModel.uiState.value.bubbleState)

        // The restart reaches the same service, so the viewModel from the first start is still the
        // one being watched.
        startOverlay(OverlayLaunchMode.NORMAL)
        tapBubble()
        waitUntil { viewModel.uiState.value.bubbleState == BubbleState.Done }
        val answer = viewModel.uiState.value.answer!!
        assertEquals(listOf("C", "42 m²"), answer.copyMarkers.map { it.copyText })
        // Each marker is replaced by its placeholder, and no raw "[copy:" text is left in the
        // preprocessed answer.
        assertTrue(answer.copyMarkers.all { it.placeholder in answer.preprocessed } && "[copy:" !in answer.preprocessed)
        // One history entry with two screenshots shows that the page captured earlier went along
        // with the question.
        assertEquals(2, history().single().screenshotPaths.size)
    }

    @Test
    fun withoutVisionModelTheRunStopsWithTheError() {
        // configureVisionModel is not called, so the settings name no vision model.
        val viewModel = startOverlay(OverlayLaunchMode.AUTO)
        tapBubble()
        waitUntil { viewModel.uiState.value.bubbleState is BubbleState.Error }

        assertEquals(BubbleState.Error("请先在设置中配置视觉模型"), viewModel.uiState.value.bubbleState)
        val entry = history().single()
        // The same message is stored in the history entry with ERROR status.
        assertEquals(ProcessingStatus.ERROR to "请先在设置中配置视觉模型", entry.status to entry.errorMessage)
    }

    @Test
    fun requestStartNeedsOverlayPermissionAndShizuku() {
        ShadowSettings.setCanDrawOverlays(false)
        assertTrue(ScreenCaptureManager.requestStart(context, ScreenCaptureMethod.SHIZUKU_ADB, OverlayLaunchMode.AUTO) is ScreenCaptureStartResult.UserActionRequired)
        ShadowSettings.setCanDrawOverlays(true)
        // With the overlay permission granted but ScreenStandIn hidden, the Shizuku start reports
        // Failed instead.
        ScreenStandIn.hide()
        assertTrue(ScreenCaptureManager.requestStart(context, ScreenCaptureMethod.SHIZUKU_ADB, OverlayLaunchMode.AUTO) is ScreenCaptureStartResult.Failed)
    }
}
