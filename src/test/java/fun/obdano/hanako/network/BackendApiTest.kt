/*
 * Calls the app's API client classes over HTTP against Backend, the in-process server in stubs.
 * setUp resets it and points NetworkClientProvider.baseUrl at it. getOrThrow fails a test on
 * transport errors. Server refusals come back either as a response with a non-zero code or as a
 * failed Result, depending on the API, and the tests check whichever that API uses. signUp is the
 * common way to get a token. The busy-server and room-switch tests hold Backend's monitor and
 * expect requests to wait while they hold it.
 */
package `fun`.obdano.hanako.network

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import `fun`.obdano.hanako.stubs.Backend
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own API classes against the backend replacement in stubs/: one success and one error per group. */
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same address can be used in every test because setUp resets Backend's accounts first.
     */
    private val email = "li@school.cn"

    @Before
    fun setUp() {
        Backend.reset()
        NetworkClientProvider.baseUrl = Backend.start()
    }

    private fun signUp(): String = runBlocking {
        AuthApi().sendVerificationCode(email).getOrThrow()
        // This registers with the code Backend recorded for the address and returns the new
        // session token.
        AuthApi().register(email, "secret1", "小李", Backend.sentCode(email)!!).getOrThrow().data!!.token
    }

    @Test
    fun accountRegisterLoginProfileAndAvatar() = runBlocking {
        val api = AuthApi()
        assertEquals(0, api.sendVerificationCode(email).getOrThrow().code)
        // A wrong verification code is refused with a non-zero code and not as a failed Result.
        // The null nickname is accepted by the API call.
        assertNotEquals(0, api.register(email, "secret1", null, "wrong").getOrThrow().code)
        assertEquals("小李", api.register(email, "secret1", "小李", Backend.sentCode(email)!!).getOrThrow().data!!.user.nickname)
        assertNotEquals(0, api.login(email, "nope").getOrThrow().code)
        val token = api.login(email, "secret1").getOrThrow().data!!.token

        // An unknown token gets 401 in the response body, while the Result itself still succeeds.
        assertEquals(401, api.getUserProfile("unknown").getOrThrow().code)
        // A blank nickname is refused.
        assertNotEquals(0, api.updateUserProfile(token, " ", null).getOrThrow().code)
        assertEquals("小花", api.updateUserProfile(token, "小花", null).getOrThrow().data!!.nickname)
        val image = File(context.cacheDir, "me.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val profile = api.uploadAvatar(token, Uri.fromFile(image), context).getOrThrow().data!!
        assertEquals("小花", profile.nickname)
        // The avatar URL is served by Backend and returns exactly the uploaded bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(profile.avatar).readBytes())
    }

    @Test
    fun pointsCheckInCardKeyAndConsume() = runBlocking {
        val token = signUp()
        val api = PointsApi()
        // while the server is busy, the caller's thread keeps running its other work
        thread { synchronized(Backend) { Thread.sleep(500) } }
        // The other thread holds Backend's monitor for 500 ms. The 50 ms sleep lets it take the
        // lock before the request below is sent.
        Thread.sleep(50)
        var ticks = 0
        // The ticker counts 10 ms delays on this runBlocking thread. More than 10 ticks, so over
        // about 100 ms, shows the request suspended instead of blocking the thread.
        val ticker = launch { while (true) { delay(10); ticks++ } }
        api.getCheckInStatus(token).getOrThrow()
        ticker.cancel()
        assertTrue("$ticks", ticks > 10)

        // A check-in earns 10 points, and a second one on the same day is refused.
        assertEquals(10, api.checkIn(token).getOrThrow().data!!.pointsEarned)
        assertNotEquals(0, api.checkIn(token).getOrThrow().code)
        val status = api.getCheckInStatus(token).getOrThrow().data!!
        assertTrue(status.checkedToday)
        assertEquals(1, status.consecutiveDays)

        assertNotEquals(0, api.exchangeCard(token, "CARD-NONE").getOrThrow().code)
        val key = Backend.makeCardKey(100)
        // The 100-point card plus the 10 check-in points gives 110. Using the same key again is
        // refused.
        assertEquals(110, api.exchangeCard(token, key).getOrThrow().data!!.totalPoints)
        assertNotEquals(0, api.exchangeCard(token, key).getOrThrow().code)
        // consumePoints returns a (success, remaining) pair instead of a Result. One point is
        // taken, so 110 leaves 109.
        assertEquals(true to 109, api.consumePoints(token))
        val info = api.getPointsInfo(token).getOrThrow().data!!
        assertEquals(109, info.points)
        // Transactions are listed newest first: the −1 consume, the +100 card, then the +10
        // check-in.
        assertEquals(listOf(-1, 100, 10), info.recentTransactions.map { it.amount })
        // For an unknown token the pair is false with 0 points.
        assertEquals(false to 0, api.consumePoints("unknown"))
    }

    @Test
    fun configFetchedAndConverted() = runBlocking {
        val settings = ConfigApi().fetchAppConfig().getOrThrow()
        val provider = settings.providers.single()
        // The config has one provider, and both model selections point at it.
        assertEquals(provider.id, settings.textModelSelection.providerId)
        assertEquals("echo-chat", settings.textModelSelection.model)
        assertEquals("echo-vision", settings.visionModelSelection.model)
        assertEquals("general", settings.selectedAssistantId)
        // A base URL with an extra path reaches no config endpoint, so the fetch fails.
        assertTrue(ConfigApi("${NetworkClientProvider.baseUrl}/missing").fetchAppConfig().isFailure)
    }

    @Test
    fun imageUploadAndModelStream() = runBlocking {
        val token = signUp()
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the upload body.
        val jpeg = Base64.encodeToString(byteArrayOf(9, 8, 7), Base64.NO_WRAP)
        val url = ImageUploadApi().uploadBase64Image(token, jpeg, context).getOrThrow()
        assertArrayEquals(byteArrayOf(9, 8, 7), URL(url).readBytes())
        // An unknown token here makes the Result fail, unlike AuthApi's body code.
        assertTrue(ImageUploadApi().uploadBase64Image("unknown", jpeg, context).isFailure)

        val provider = ConfigApi().fetchAppConfig().getOrThrow().providers.single()
        val client = UnifiedLLMClient()
        suspend fun ask(text: String, token: String, tools: List<ToolDef>? = null) =
            client.stream(provider, "echo-chat", "系统", text, tools = tools, firstDeltaTimeoutMillis = 5_000, token = token)
        // Nothing is queued, so Backend echoes the text. The joined TextDelta events must rebuild
        // it exactly.
        val echo = ask("今天 有 什么 课 呢 同学", token).toList()
        assertEquals("今天 有 什么 课 呢 同学", echo.filterIsInstance<LlmEvent.TextDelta>().joinToString("") { it.text })
        // Done is always the final event of a completed stream.
        assertEquals(LlmEvent.Done, echo.last())
        // a collector slower than the stream still gets every piece
        val long = (1..100).joinToString(" ")
        // One hundred numbers, with a 2 ms delay per delta in the collector. The joined text must
        // still match, so no piece is dropped for a slow collector.
        Backend.queueReply(long)
        val slow = StringBuilder()
        ask("长", token).collect { if (it is LlmEvent.TextDelta) { delay(2); slow.append(it.text) } }
        assertEquals(long, slow.toString())

        Backend.queueToolCall("get_timetable_by_weekday", """{"day_of_week":3}""")
        // Offering the tool lets the queued call come back as a single ToolCall event.
        val call = ask("周三呢", token, listOf(ToolDef("get_timetable_by_weekday", "按星期查课", emptyList()))).toList().filterIsInstance<LlmEvent.ToolCall>().single()
        assertEquals("get_timetable_by_weekday", call.name)
        // Arguments are JSON elements. jsonPrimitive.content turns the number 3 into the string
        // "3".
        assertEquals("3", call.arguments["day_of_week"]!!.jsonPrimitive.content)
        // An unknown token makes the flow throw once it is collected.
        assertTrue(runCatching { ask("hi", "unknown").toList() }.isFailure)

        // the end marker ends the stream once; the close that follows ends nothing again
        val ends = AtomicInteger()
        // onDone adds 1 and onError adds 10. A final count of exactly 1 after the callbacks settle
        // means one completion and no error.
        BackendChatApi().streamChat(token, provider.id, "echo-chat", """[{"role":"user","content":"x"}]""", null,
            onEvent = { _, _ -> }, onDone = { ends.incrementAndGet() }, onError = { ends.addAndGet(10) })
        Thread.sleep(500)
        assertEquals(1, ends.get())

        // The queued "[]" becomes the completion text and is returned unchanged.
        Backend.queueReply("[]")
        val api = BackendChatApi()
        assertEquals("[]", api.chatCompletion(token, provider.id, "echo-chat", """[{"role":"user","content":"x"}]""", null).getOrThrow())
        // The test expects a completion request for echo-pro to fail.
        assertTrue(api.chatCompletion(token, provider.id, "echo-pro", """[{"role":"user","content":"x"}]""", null).isFailure)
    }

    @Test
    fun roomPollingDeliversNewMessages() = runBlocking {
        val token = signUp()
        Backend.postRoomMessage("r1", "小王", "早上好")
        val client = ChatPollingClient()
        // UNDISPATCHED subscribes to events before startPolling runs, so the first emission cannot
        // be missed.
        val first = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { client.events.first() } }
        client.startPolling(token, "r1", intervalMs = 100)
        // The first event is NewMessages holding r1's one message.
        assertEquals(listOf("早上好"), (first.await() as ChatPollEvent.NewMessages).messages.map { it.content })
        client.stopPolling()

        // switching rooms while a poll is in flight: the old room's answer is dropped
        Backend.postRoomMessage("r2", "小李", "新房间")
        val seen = mutableListOf<String>()
        val collector = launch(start = CoroutineStart.UNDISPATCHED) {
            client.events.collect { e -> seen += (e as ChatPollEvent.NewMessages).messages.map { it.content } }
        }
        // Holding Backend's monitor stalls the r1 poll's request. The switch to r2 happens during
        // the stall, so r1's answer only arrives after the client has moved on and must be
        // dropped.
        synchronized(Backend) {
            client.startPolling(token, "r1", intervalMs = 100)
            Thread.sleep(300)
            client.startPolling(token, "r2", intervalMs = 100)
        }
        withTimeout(5_000) { while ("新房间" !in seen) delay(20) }
        // The extra 300 ms gives a late r1 answer time to arrive before asserting that only r2's
        // message was seen.
        delay(300)
        client.stopPolling()
        collector.cancel()
        assertEquals(listOf("新房间"), seen)

        val outsider = ChatPollingClient()
        outsider.startPolling("unknown", "r1", intervalMs = 100)
        // With an unknown token no event arrives within 500 ms, so withTimeoutOrNull returns null.
        assertNull(withTimeoutOrNull(500) { outsider.events.first() })
        outsider.stopPolling()
    }

    @Test
    fun membershipBoughtWithPointsUnlocksPrompts() = runBlocking {
        val token = signUp()
        val membership = MembershipApi()
        val prompts = PromptsApi()
        // Tier 0 means no membership. Creating a prompt fails without one, and exchanging for tier
        // 1 fails with no points.
        assertEquals(0, membership.getMyStatus(token).getOrThrow().tierId)
        assertTrue(prompts.createPrompt(token, "翻译", "请翻译成英文").isFailure)
        assertTrue(membership.exchange(token, 1).isFailure)

        PointsApi().exchangeCard(token, Backend.makeCardKey(300))
        // Exchanging the 300-point card for tier 1 leaves 0, so this test expects tier 1 to cost
        // exactly 300.
        assertEquals(0, membership.exchange(token, 1).getOrThrow().remainingPoints)
        assertEquals("会员", membership.getMyStatus(token).getOrThrow().tierName)
        assertEquals(3, membership.getMembershipTiers(token).getOrThrow().size)
        val id = prompts.createPrompt(token, "翻译", "请翻译成英文").getOrThrow().data!!.id
        prompts.updatePrompt(token, id, "翻译", "请翻译成日文").getOrThrow()
        // Updating a prompt replaces its content and keeps the single entry.
        assertEquals(listOf("请翻译成日文"), prompts.getPrompts(token).getOrThrow().map { it.content })
        prompts.deletePrompt(token, id).getOrThrow()
        assertTrue(prompts.getPrompts(token).getOrThrow().isEmpty())
    }

    @Test
    fun announcementsBackupsAndShareCodes() = runBlocking {
        val announcements = AnnouncementApi()
        // An old version code is offered an update, and a newer one is not.
        assertTrue(announcements.checkUpdate(1).getOrThrow().has_update)
        assertFalse(announcements.checkUpdate(7).getOrThrow().has_update)
        assertEquals(2, announcements.getAboutItems().getOrThrow().size)
        assertTrue(announcements.getSchools().isNotEmpty())
        assertEquals("用户协议", announcements.getAgreements().getOrThrow().service!!.title)
        // The /missing path makes the settings request fail.
        assertTrue(AnnouncementApi("${NetworkClientProvider.baseUrl}/missing").getAppSettings().isFailure)

        val token = signUp()
        val timetable = TimetableApi()
        timetable.uploadBackup(token, "旧.json", "{}", 2).getOrThrow()
        val backup = timetable.uploadBackup(token, "课表.json", "{\"courses\":[]}", 14).getOrThrow()
        // The later upload comes first in the list, so backups are listed newest first.
        assertEquals(backup.id, timetable.getBackupList(token).getOrThrow().list.first().id)
        // The download returns the uploaded file text unchanged.
        assertEquals("{\"courses\":[]}", timetable.downloadBackup(token, backup.id).getOrThrow().fileData)
        assertTrue(timetable.downloadBackup(token, "none").isFailure)

        val courses = """[{"name":"高数"},{"name":"英语"}]"""
        val share = timetable.createShareCode(token, courses, "2026秋").getOrThrow()
        // The course count is taken from the two-element array that was sent.
        assertEquals(2, share.courseCount)
        // Verifying the code returns the exact course JSON it was created from, and an unknown
        // code fails.
        assertEquals(courses, timetable.verifyShareCode(token, share.shareCode).getOrThrow().courses)
        assertTrue(timetable.verifyShareCode(token, "NOCODE").isFailure)
    }
}
