/*
 * Exercises the settings and account screens through MainActivity against the Backend stub. login
 * registers a fresh user through AuthApi, using the verification code the stub recorded, and saves
 * the session in AuthRepository. show then reaches the screen by tapping a path of labels from the
 * home page. until polls a condition between idle waits, so coroutines on the main looper can run.
 * Several tests check the result through the API classes or the activity's MainViewModel rather
 * than the UI.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import `fun`.obdano.hanako.MainActivity
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.debug.AppDebugLogStore
import `fun`.obdano.hanako.network.AuthApi
import `fun`.obdano.hanako.network.MembershipApi
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.network.PointsApi
import `fun`.obdano.hanako.network.PromptsApi
import `fun`.obdano.hanako.stubs.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The settings and account jobs, each reached through the app's shell, with the app's API classes and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class SettingsAreaTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var auth: AuthRepository
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        NetworkClientProvider.baseUrl = Backend.start()
        auth = AuthRepository.getInstance(rule.activity)
        // Each test starts signed out, because the repository is a single instance shared with the
        // activity.
        auth.clearAuth()
    }

    /** Registers and logs in a new user; returns the token. */
    private fun login(): String = runBlocking {
        // nanoTime makes every registered email different, so repeated registrations never clash.
        val email = "u${System.nanoTime()}@test.example"
        val api = AuthApi()
        api.sendVerificationCode(email)
        // Backend.sentCode returns the code the stub recorded for that email. getOrThrow and the
        // non-null assertion fail the test if registration fails.
        val data = api.register(email, "secret1", "小花", Backend.sentCode(email)!!).getOrThrow().data!!
        auth.saveAuth(data.user, data.token)
        data.token
    }

    /** [path]: the texts (or icon descriptions) clicked from MainActivity's home page to reach the screen under test. */
    private fun show(vararg path: String) {
        // Taken from the activity's ViewModelProvider, so this is the same MainViewModel the
        // screens use.
        vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        path.forEach(::tap)
    }

    /** Scrolls the lists until a node with [text] (or that icon description) shows; returns its matcher. */
    private fun scrollTo(text: String): SemanticsMatcher {
        val target = hasText(text) or hasContentDescription(text)
        until {
            // Tries each scrollable container in turn. runCatching absorbs the failure from any
            // container that does not hold the target.
            rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices.forEach { i ->
                runCatching { rule.onAllNodes(hasScrollAction())[i].performScrollToNode(target) }
            }
            // Ends the wait once the target exists anywhere in the tree.
            rule.onAllNodes(target).fetchSemanticsNodes().isNotEmpty()
        }
        return target
    }

    /** Scrolls to a node with [text] (or that icon description), then clicks it. */
    private fun tap(text: String) = rule.onAllNodes(scrollTo(text))[0].performClick()

    /** Waits for [condition], letting the main looper run the view model's and the screens' coroutines. */
    private fun until(condition: () -> Boolean) {
        // At most 100 rounds with a 50 ms sleep each, about 5 s plus idle time, before the test
        // fails.
        repeat(100) {
            rule.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met")
    }

    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun nicknameChangedInProfileShowsInMenu() {
        login()
        show("设置", "小花")
        tap("昵称")
        rule.onNode(hasSetTextAction()).performTextReplacement("花子")
        rule.onNodeWithText("确定").performClick()
        // The nickname is checked in the repository before going back, so the menu is read after
        // the update.
        until { auth.currentUser.value?.nickname == "花子" }
        rule.onNodeWithContentDescription("返回").performClick()
        waitFor("花子")
    }

    @Test
    fun aboutShowsTheManifestsVersionAndFindsNoNewerOne() {
        show("设置", "关于应用")
        // Passes only once the version text is found, which ties it to the manifest's versionName
        // and versionCode.
        scrollTo("4.1.0 (Build 7)")
        tap("检查更新")
        until { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
    }

    @Test
    fun debugLogHidesAnIdentityNumbersBirthDate() {
        AppDebugLogStore.clear()
        // The expected display keeps the first six and last four characters of the number and
        // masks the eight in between.
        AppDebugLogStore.i("test", "身份证 110105199003071234")
        show("调试日志")
        until { rule.onAllNodes(hasText("身份证 110105********1234", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun checkInOnceADay() {
        val token = login()
        show("设置", "每日签到")
        waitFor("立即签到")
        rule.onNodeWithText("立即签到").performClick()
        waitFor("已签到")
        // The user's points rise above 0 once the check-in succeeds.
        assertTrue(auth.currentUser.value!!.points > 0)
        // A second check-in the same day is refused by the server.
        assertTrue(runBlocking { PointsApi().checkIn(token) }.getOrNull()?.code != 0)
    }

    @Test
    fun promptOverTheTierWordLimitCannotBeSaved() {
        val token = login()
        runBlocking {
            PointsApi().exchangeCard(token, Backend.makeCardKey(300))
            // getOrThrow fails the test if the tier-1 membership exchange is refused, so the
            // prompt editor opens under that tier.
            MembershipApi().exchange(token, 1).getOrThrow()
        }
        show("自定义提示词", "新建提示词")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("简洁")
        // 2001 characters, one over the 2000 limit, which the counter shows as 2001 / 2000.
        fields[1].performTextReplacement("字".repeat(2001))
        until { rule.onAllNodes(hasText("2001 / 2000")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("保存").assertIsNotEnabled()
        fields[1].performTextReplacement("请简洁地回答。")
        // The button sits below the small test screen, so it is clicked through its semantics action.
        rule.onNodeWithText("保存").assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        // The saved prompt is checked on the server through PromptsApi.
        until { runBlocking { PromptsApi().getPrompts(token) }.getOrNull()?.any { it.name == "简洁" } == true }
    }

    @Test
    fun exchangeWithTooFewPointsIsRefused() {
        val token = login()
        show("设置", "会员", "积分兑换会员")
        waitFor("会员")
        // The first 兑换 button; a newly registered user's points are not enough for it.
        rule.onAllNodesWithText("兑换")[0].performClick()
        until { ShadowToast.getTextOfLatestToast()?.startsWith("兑换失败") == true }
        // Tier 0 is kept after the failed exchange.
        assertEquals(0, runBlocking { MembershipApi().getMyStatus(token) }.getOrThrow().tierId)
    }

    @Test
    fun modelAboveTheUsersTierIsNotListed() {
        login()
        show("设置", "模型")
        // Pulls the remote config, including the model list, before the list is read.
        runBlocking { vm.syncConfigFromRemote().getOrThrow() }
        waitFor("echo-chat")
        // echo-chat is listed while echo-pro is not, so the list is filtered by the user's tier.
        rule.onNodeWithText("echo-pro").assertDoesNotExist()
    }

    @Test
    fun assistantCreatedSelectedAndDeleted() {
        show("设置", "助手")
        runBlocking { vm.syncConfigFromRemote().getOrThrow() }
        waitFor("通用助手")
        tap("新建助手")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("翻译官")
        fields[1].performTextReplacement("把用户的话译成英文。")
        rule.onNodeWithText("保存").performClick()
        waitFor("翻译官")
        rule.onNode(hasText("翻译官") and hasClickAction()).performClick()
        // The selected id must now resolve to the new assistant.
        until { vm.settings.value.run { assistants.find { it.id == selectedAssistantId }?.name } == "翻译官" }
        tap("删除当前助手")
        rule.onNodeWithText("删除").performClick()
        until { vm.settings.value.assistants.none { it.name == "翻译官" } }
        // Deleting the selected assistant falls back to general.
        assertEquals("general", vm.settings.value.selectedAssistantId)
    }
}
