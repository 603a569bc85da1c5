/*
 * Covers timetable import and sync end to end against the Backend stub, whose base URL is
 * installed in NetworkClientProvider before each test. Model replies are queued on Backend and
 * consumed when the app parses a school page. The results are then read back from TimetableStore.
 * The share-code and cloud-sync tests switch signed-in users, or clear the store, part-way through
 * a test, so the second half can only pass through the server round trip. Screens are composed
 * with the stored data as their first value, which lets clicks act right after setContent.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.ModelProviderConfig
import `fun`.obdano.hanako.data.model.User
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.stubs.Backend
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.data.isActiveInWeek
import `fun`.obdano.hanako.ui.BrowserScreen
import `fun`.obdano.hanako.ui.SchoolSelectScreen
import `fun`.obdano.hanako.ui.importTimetable
import `fun`.obdano.hanako.ui.parseCourses
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** School import through the model stand-in, share codes, cloud backup round trip, login errors. */
@RunWith(RobolectricTestRunner::class)
class TimetableImportSyncTest {
    /**
     * The activity rule supplies a real Activity, needed for the window's decor view and the
     * system clipboard.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context get() = rule.activity.applicationContext
    /**
     * Lazy, so the store is built from the activity's context only after the rule has started the
     * activity.
     */
    private val store by lazy { TimetableStore(context) }
    private val auth by lazy { AuthRepository.getInstance(context) }

    @Before fun setUp() {
        // Backend.start returns the stub's URL, and every client built afterwards talks to it.
        // reset then drops whatever state a previous test left there.
        NetworkClientProvider.baseUrl = Backend.start()
        Backend.reset()
        // Signs out and empties the store so no user, token or course carries over between tests.
        auth.clearAuth()
        runBlocking { store.clearAllData() }
    }

    /**
     * Saves the token the stub issues for this email, making the app act as that user.
     */
    private fun signIn(email: String) = auth.saveAuth(User(id = email, email = email), Backend.signIn(email))
    private fun stored() = runBlocking { store.timetableData.first() }
    private fun courses() = stored().courses
    /**
     * True when at least one node shows the text, without failing on zero or several matches.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Picks the first clickable node with the text, either inside or outside a dialog. This tells
     * apart a toolbar button and a dialog button that share a label.
     */
    private fun clickable(text: String, inDialog: Boolean) = rule.onAllNodes(
        hasText(text) and hasClickAction() and (if (inDialog) hasAnyAncestor(isDialog()) else !hasAnyAncestor(isDialog()))
    )[0].performClick()
    /**
     * Depth-first search of the view tree. Returns the first WebView found, or null if there is
     * none.
     */
    private fun webView(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    // The screens start from the stored data (as in the app, where it is collected long before), so a click right
    // after setContent never acts on an empty placeholder that the store's first emission has not yet replaced.
    private fun showTimetable() = rule.setContent {
        // remember keeps the blocking read to the first composition, and the flow's later
        // emissions replace it.
        val data by store.timetableData.collectAsState(initial = remember { stored() })
        // Empty lambdas fill the navigation callbacks this screen takes, since no other screen is
        // hosted here.
        TimetableScreen(data, store, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, auth)
    }

    private fun showCloudSync() = rule.setContent {
        val data by store.timetableData.collectAsState(initial = remember { stored() })
        CloudSyncScreen(onBack = {}, authRepository = auth, timetableStore = store, timetableData = data)
    }

    @Test
    fun schoolPageHtmlParsedThroughModelAddsCourses() {
        signIn("a@hanako.local")
        val settings = mutableStateOf(AppSettings(modelProviders = listOf(ModelProviderConfig("p1", "测试模型", chatModel = "m1"))))
        // The queued text is the model's reply, wrapped in a json code fence. The assertions
        // expect the name without 【合】 and the location without its leading @.
        Backend.queueReply("""```json
            {"semesterName":"2026秋季","courses":[{"name":"线性代数【合】","teacher":"李四","location":"@综合楼305",
             "slots":[{"day":3,"sections":"1-2","weeks":"1-16","weekType":"ALL"}]}]}
            ```""")
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "school_select") {
                composable("school_select") { SchoolSelectScreen(nav, context) }
                // The route pattern carries the url and name arguments that SchoolSelectScreen
                // passes when a school is chosen.
                composable("browser?url={url}&name={name}") { BrowserScreen(context, nav, store, settings) }
            }
        }
        // The school list comes from the backend, so the test waits for it to load.
        rule.waitUntil(30_000) { shows("示例大学") }
        rule.onNodeWithText("示例大学").performClick()
        rule.onNodeWithText("导入课表").performClick()
        // Robolectric's WebView runs no script, so the page's HTML is handed to the bridge the script calls.
        val bridge = shadowOf(webView(rule.activity.window.decorView)!!).getJavascriptInterface("HanakoBridge") as HtmlBridge
        // Hands over the page HTML. What gets parsed is decided by the reply queued above.
        bridge.onHtml("<html><title>课表</title><table class=\"table_bg\"><tr><td>线性代数</td><td>综合楼305</td></tr></table></html>")
        rule.waitUntil(30_000) { shows("解析完成") }
        // Imports into a new timetable, whose name is then checked against semesterName.
        rule.onNodeWithText("新建课表").performClick()
        rule.waitUntil(15_000) { courses().isNotEmpty() }
        val data = runBlocking { store.timetableData.first() }
        assertEquals("2026秋季", data.getCurrentTimetable().name)
        // Numbers are turned into strings so all six fields compare as one list.
        assertEquals(listOf("线性代数", "李四", "综合楼305", "3", "1", "2"), data.courses.single().run {
            listOf(name, teacher, location, "$dayOfWeek", "$startSection", "$endSection")
        })
    }

    @Test
    fun slotsDifferingInWeekTypeStaySeparateOnImport() = runBlocking {
        signIn("a@hanako.local")
        // Two slots on the same day and sections, one for weeks 1-8 ALL and one for weeks 9-16
        // ODD.
        Backend.queueReply("""{"courses":[{"name":"体育","slots":[{"day":1,"sections":"1-2","weeks":"1-8","weekType":"ALL"},
            {"day":1,"sections":"1-2","weeks":"9-16","weekType":"ODD"}]}]}""")
        val (parsed, semesterName) = parseCourses(context, ModelProviderConfig("p1", "测试模型", chatModel = "m1"), "m1", false, "<table></table>")
        // orEmpty covers a reply with no semesterName.
        importTimetable(semesterName.orEmpty(), "示例大学", store, parsed)
        // The active weeks expected are 1 to 8, then the odd weeks 9, 11, 13 and 15; week 10, for
        // example, must have no course. This is the result only if the ODD slot is imported apart
        // from the ALL slot.
        assertEquals((1..8) + listOf(9, 11, 13, 15), (1..16).filter { w -> courses().any { it.isActiveInWeek(w) } })
    }

    @Test
    fun shareCodeFromOneUserGivesAnotherTheSameCourses() {
        signIn("a@hanako.local")
        runBlocking { store.addCourse(Course(name = "大学物理", teacher = "张三", dayOfWeek = 2, startSection = 3, endSection = 4)) }
        // A snapshot of the first user's courses, taken before the store is cleared.
        val shared = courses()
        showTimetable()
        rule.onNodeWithContentDescription("分享").performClick()
        rule.onNodeWithText("生成分享口令").performClick()
        rule.waitUntil(30_000) { shows("分享口令") }
        rule.onNodeWithContentDescription("复制口令").performClick()
        // The code is read from the clipboard that the copy button filled.
        val code = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        rule.onNodeWithText("完成").performClick()

        // Switches to a second user and empties the store, so the courses can only come back
        // through the share code.
        signIn("b@hanako.local")
        runBlocking { store.clearAllData() }
        rule.onNodeWithContentDescription("导入").performClick()
        rule.onNodeWithText("口令导入").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(code)
        // The dialog's 导入 button, as opposed to the toolbar action with the same label.
        clickable("导入", inDialog = true)
        rule.waitUntil(30_000) { shows("导入成功") }
        // Ids are blanked on both sides so only the course contents are compared.
        assertEquals(shared.map { it.copy(id = "") }, courses().map { it.copy(id = "") })
        // The share-code dialog closed with the import.
        assertEquals(0, rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
    }

    @Test
    fun uploadThenDownloadOnFreshStoreRestoresCourses() {
        signIn("a@hanako.local")
        runBlocking { store.addCourse(Course(name = "高等数学", dayOfWeek = 1, startSection = 1, endSection = 2)) }
        showCloudSync()
        rule.onNodeWithText("上传").performClick()
        // The 上次同步 line appearing is what marks a finished upload.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("上次同步", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        runBlocking { store.clearAllData() }
        // The store is cleared locally and its emptiness confirmed before downloading, so a
        // restored course can only come from the server.
        rule.waitUntil(15_000) { courses().isEmpty() }
        rule.onNodeWithText("下载").performClick()
        rule.waitUntil(30_000) { courses().isNotEmpty() }
        assertEquals("高等数学", courses().single().name)
    }

    @Test
    fun loginWithWrongPasswordShowsTheError() {
        // The account is created on the stub, but no token is saved in the app, so the sync screen
        // starts signed out.
        Backend.signIn("c@hanako.local")
        showCloudSync()
        // The login button on the screen, which opens the login dialog.
        clickable("登录", inDialog = false)
        rule.onNode(hasSetTextAction() and hasText("邮箱")).performTextInput("c@hanako.local")
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("wrong-password")
        // The login dialog's own submit button.
        clickable("登录", inDialog = true)
        rule.waitUntil(30_000) { shows("邮箱或密码错误") }
        // A failed login leaves no token saved.
        assertEquals(null, auth.getToken())
    }
}
