package `fun`.obdano.hanako.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import `fun`.obdano.hanako.HanakoApplication
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.AuthApi
import `fun`.obdano.hanako.network.MembershipApi
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.network.PointsApi
import `fun`.obdano.hanako.network.PromptsApi
import `fun`.obdano.hanako.stubs.Backend
import `fun`.obdano.hanako.ui.theme.HanakoTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The settings and account jobs, each through its NavHost entry, the app's API classes and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class SettingsAreaTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var auth: AuthRepository
    private lateinit var nav: NavHostController
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        NetworkClientProvider.baseUrl = Backend.start()
        auth = AuthRepository.getInstance(rule.activity)
        auth.clearAuth()
    }

    /** Registers and logs in a new user; returns the token. */
    private fun login(): String = runBlocking {
        val email = "u${System.nanoTime()}@test.example"
        val api = AuthApi()
        api.sendVerificationCode(email)
        val data = api.register(email, "secret1", "小花", Backend.sentCode(email)!!).getOrThrow().data!!
        auth.saveAuth(data.user, data.token)
        data.token
    }

    /** The settings routes as HanakoAppPaddedContent joins them, starting at [start]. */
    private fun show(start: String) = rule.setContent {
        HanakoTheme {
            nav = rememberNavController()
            vm = viewModel()
            val settings = vm.settings.collectAsState()
            val user = remember { mutableStateOf(auth.currentUser.value) }
            LaunchedEffect(Unit) { auth.currentUser.collect { user.value = it } }
            val loggedIn = remember { derivedStateOf { user.value != null } }
            val scope = rememberCoroutineScope()
            val context = LocalContext.current
            NavHost(nav, start) {
                composable("menu") { SettingsMenuContent(auth, loggedIn, nav, vm, settings) }
                composable("settings_user_profile") { SettingsUserProfileScreen(scope, auth, context, nav, user, remember { mutableStateOf(false) }) }
                composable("settings_check_in") { SettingsCheckInScreen(auth, user) }
                composable("prompt_edit/{promptId}") { PromptEditScreen(authRepository = auth, navController = nav) }
                composable("points_exchange") { PointsExchangeScreen(authRepository = auth, navController = nav) }
                composable("settings_model") { SettingsModelScreen(auth, vm, settings) }
                composable("settings_assistant") { SettingsAssistantScreen(nav, vm, settings) }
                composable("settings_assistant_detail/{assistantId}") { SettingsAssistantDetailScreen(vm, nav, settings) }
            }
        }
    }

    /** Waits for [condition], letting the main looper run the view model's and the screens' coroutines. */
    private fun until(condition: () -> Boolean) {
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
        show("menu")
        waitFor("小花")
        rule.onNodeWithText("小花").performClick()
        rule.onNodeWithText("昵称").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("花子")
        rule.onNodeWithText("确定").performClick()
        until { auth.currentUser.value?.nickname == "花子" }
        rule.runOnUiThread { nav.popBackStack() }
        waitFor("花子")
    }

    @Test
    fun checkInOnceADay() {
        val token = login()
        show("settings_check_in")
        waitFor("立即签到")
        rule.onNodeWithText("立即签到").performClick()
        waitFor("已签到")
        assertTrue(auth.currentUser.value!!.points > 0)
        // A second check-in the same day is refused by the server.
        assertTrue(runBlocking { PointsApi().checkIn(token) }.getOrNull()?.code != 0)
    }

    @Test
    fun promptOverTheTierWordLimitCannotBeSaved() {
        val token = login()
        runBlocking {
            PointsApi().exchangeCard(token, Backend.makeCardKey(300))
            MembershipApi().exchange(token, 1).getOrThrow()
        }
        show("prompt_edit/new")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("简洁")
        fields[1].performTextReplacement("字".repeat(2001))
        until { rule.onAllNodes(hasText("2001 / 2000")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("保存").assertIsNotEnabled()
        fields[1].performTextReplacement("请简洁地回答。")
        // The button sits below the small test screen, so it is clicked through its semantics action.
        rule.onNodeWithText("保存").assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        until { runBlocking { PromptsApi().getPrompts(token) }.getOrNull()?.any { it.name == "简洁" } == true }
    }

    @Test
    fun exchangeWithTooFewPointsIsRefused() {
        val token = login()
        show("points_exchange")
        waitFor("会员")
        rule.onAllNodesWithText("兑换")[0].performClick()
        until { ShadowToast.getTextOfLatestToast()?.startsWith("兑换失败") == true }
        assertEquals(0, runBlocking { MembershipApi().getMyStatus(token) }.getOrThrow().tierId)
    }

    @Test
    fun modelAboveTheUsersTierIsNotListed() {
        login()
        show("settings_model")
        runBlocking { vm.syncConfigFromRemote().getOrThrow() }
        waitFor("echo-chat")
        rule.onNodeWithText("echo-pro").assertDoesNotExist()
    }

    @Test
    fun assistantCreatedSelectedAndDeleted() {
        show("settings_assistant")
        runBlocking { vm.syncConfigFromRemote().getOrThrow() }
        waitFor("通用助手")
        rule.onNodeWithText("新建助手").performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("翻译官")
        fields[1].performTextReplacement("把用户的话译成英文。")
        rule.onNodeWithText("保存").performClick()
        waitFor("翻译官")
        rule.onNode(hasText("翻译官") and hasClickAction()).performClick()
        until { vm.settings.value.run { assistants.find { it.id == selectedAssistantId }?.name } == "翻译官" }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("删除当前助手"))
        rule.onNodeWithText("删除当前助手").performClick()
        rule.onNodeWithText("删除").performClick()
        until { vm.settings.value.assistants.none { it.name == "翻译官" } }
        assertEquals("general", vm.settings.value.selectedAssistantId)
    }
}
