/*
 * Drives the real timetable screens inside a test NavHost and checks them against what
 * TimetableStore has saved. showApp builds the same four routes the app uses and collects the
 * store's flow into the state the screens share. It also stores the NavHostController in nav so
 * tests can read the current route. courses() reads the store's current value directly, so each
 * test can wait on the saved data rather than the UI. The @Before step empties the store so every
 * test starts with no courses.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.timetable.data.AppearanceSettings
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.ui.CourseDetailScreen
import `fun`.obdano.hanako.ui.TimetableCourseEditScreen
import `fun`.obdano.hanako.ui.TimetableCourseEditByIdScreen
import `fun`.obdano.hanako.ui.TimetableScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The timetable routes as the NavHost joins them: add a course, see it, open its detail, delete it. */
@RunWith(RobolectricTestRunner::class)
class TimetableCourseFlowTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The one store instance is used by both the screens and courses(), so what a screen saves is
     * what the assertions read.
     */
    private val store = TimetableStore(context)
    /**
     * Assigned only inside setContent, so it is usable only after showApp has composed.
     */
    private lateinit var nav: NavHostController

    @Before fun clear() = runBlocking { store.clearAllData() }

    private fun showApp() = rule.setContent {
        nav = rememberNavController()
        // The screens see an empty TimetableData until the store's first emission replaces it.
        val data = store.timetableData.collectAsState(initial = TimetableData())
        val auth = remember { AuthRepository.getInstance(context) }
        // The selected course is shared state, held here so it survives navigation between routes.
        val selected = remember { mutableStateOf<Course?>(null) }
        NavHost(nav, startDestination = "timetable") {
            composable("timetable") { TimetableScreen(store, nav, context, auth, data, selected) }
            composable("timetable_course_edit") { TimetableCourseEditScreen(auth, store, nav, data) }
            composable("timetable_course_edit/{courseId}") { TimetableCourseEditByIdScreen(store, nav, auth, data) }
            composable("course_detail/{courseId}") { CourseDetailScreen(store, nav, data) }
        }
    }

    /**
     * Blocks on the flow's first emission, which is the value stored at that moment, so it can be
     * polled inside waitUntil.
     */
    private fun courses() = runBlocking { store.timetableData.first().courses }

    @Test
    fun addedCourseShowsInWeekViewAndDeletingFromDetailRemovesIt() {
        showApp()
        // Opens the timetable_course_edit route.
        rule.onNodeWithContentDescription("添加课程").performClick()
        rule.onNode(hasSetTextAction() and hasText("课程名称")).performTextInput("高等数学")
        // Picks Wednesday, which the assertion below reads back as dayOfWeek 3.
        rule.onNodeWithText("三").performClick()
        // Two taps on the start stepper and one on the end stepper are what give the saved course
        // sections 3 to 4.
        repeat(2) { rule.onNodeWithContentDescription("开始节次 增加").performScrollTo().performClick() }
        rule.onNodeWithContentDescription("结束节次 增加").performScrollTo().performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        // Saving is asynchronous, so the store is polled for up to 15 s before the course is read.
        rule.waitUntil(15_000) { courses().isNotEmpty() }
        val course = courses().single()
        // The three values go into one list so a single failure reports all of them.
        assertEquals(listOf(3, 3, 4), listOf(course.dayOfWeek, course.startSection, course.endSection))

        // Back on the week view (page 0 = week 1; the pager also composes week 2 beside it) the course
        // sits in Wednesday's column, two sections tall.
        rule.waitUntil(15_000) { nav.currentDestination?.route == "timetable" && rule.onAllNodesWithTextCount("高等数学") == 2 }
        val cell = rule.onAllNodes(hasText("高等数学"))[0].fetchSemanticsNode().boundsInRoot
        val wed = rule.onNodeWithText("周三").fetchSemanticsNode().boundsInRoot
        // One section's height in pixels: the appearance's cell height, scaled by 0.6, converted
        // from dp by the density.
        val slot = AppearanceSettings().courseCellHeight * 0.6f * context.resources.displayMetrics.density
        assertTrue(cell.center.x in wed.left..wed.right)
        // A course covering sections 3 to 4 should measure two slots high, within 0.1 of a slot.
        assertEquals(2f, cell.height / slot, 0.1f)

        // Tap → detail sheet → detail page → delete: the course is gone and only the detail page is popped.
        rule.onAllNodes(hasText("高等数学"))[0].performClick()
        rule.onNodeWithText("详情").performClick()
        rule.onNodeWithText("删除课程").performClick()
        // This second 删除 confirms the dialog that 删除课程 opened.
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(15_000) { courses().isEmpty() }
        // Lets the pop of the detail page settle before the route is read.
        rule.waitForIdle()
        assertEquals("timetable", nav.currentDestination?.route)
        // No node with the name remains on either composed week page.
        assertEquals(0, rule.onAllNodesWithTextCount("高等数学"))
    }

    @Test
    fun emptyCourseNameIsRefused() {
        showApp()
        rule.onNodeWithContentDescription("添加课程").performClick()
        // Saves with the name field left empty.
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitForIdle()
        // Robolectric records the toast, so its text can be read without a display.
        assertEquals("请输入课程名称", ShadowToast.getTextOfLatestToast())
        // The edit route is still current, which shows the refused save did not navigate back.
        assertEquals("timetable_course_edit", nav.currentDestination?.route)
        assertTrue(courses().isEmpty())
    }

    /**
     * Returns a count, 0 when nothing matches, where onNode would fail on zero or several matches.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(hasText(text)).fetchSemanticsNodes().size
}
