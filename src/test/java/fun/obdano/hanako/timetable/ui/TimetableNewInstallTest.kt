/*
 * Runs MainActivity as on a first launch and works the timetable tab's 更多 menu screens. The
 * order-0 rule clears the timetable DataStore and starts the Backend stub before the order-1 rule
 * launches the activity. data() reads the saved TimetableData through a fresh TimetableStore. menu
 * and enter wrap the usual tap sequences. Each test changes a value through the UI, then waits for
 * it in the store or in the week view's header texts.
 */
package `fun`.obdano.hanako.timetable.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import `fun`.obdano.hanako.MainActivity
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.stubs.Backend
import `fun`.obdano.hanako.timetable.data.AppearanceSettings
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.data.timetableDataStore
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A new install's timetable through MainActivity: the 课表 tab, its 更多 menu, 课表数据 and 课表设置. */
@RunWith(RobolectricTestRunner::class)
class TimetableNewInstallTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Before the activity starts, nothing is stored yet, as on a new install. */
    @get:Rule(order = 0)
    val newInstall = object : ExternalResource() {
        // Rule order 0 runs before the activity rule, so MainActivity never sees data from an
        // earlier test.
        override fun before() {
            NetworkClientProvider.baseUrl = Backend.start()
            runBlocking { context.timetableDataStore.edit { it.clear() } }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A fresh store reads the same DataStore that the activity writes.
     */
    private fun data() = runBlocking { TimetableStore(context).timetableData.first() }

    /**
     * Matches substrings, so labels such as 第5周 are found inside longer header texts.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Opens [item] from the 课表 tab's 更多 menu. */
    private fun menu(item: String) {
        rule.onNodeWithText("课表").performClick()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText(item).performClick()
    }

    /** Types [value] into the dialog that [row] opens and confirms it. */
    private fun enter(row: String, label: String, value: String) {
        rule.onNodeWithText(row).performScrollTo().performClick()
        // performTextReplacement replaces the dialog's prefilled value instead of appending to it.
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)
        rule.onNodeWithText("确定").performClick()
    }

    /** Section numbers in the week view's left column (the day bar's dates are clickable). */
    private fun sectionRows(n: Int) = rule.onAllNodes(hasText("$n") and !hasClickAction()).fetchSemanticsNodes().size

    @Test
    fun oneEditOfTheSemesterLeavesOneSemester() {
        menu("课表数据")
        // Fourteen days before today, so the semester start lies in the past.
        val start = LocalDate.now().minusDays(14)
        rule.onNodeWithText("周次开始日").performClick()
        // Switches the platform date picker from calendar to typed input.
        rule.onNodeWithContentDescription("Switch to text input mode", substring = true, ignoreCase = true).performClick()
        // The date is typed as month, day and four-digit year with no separators, which is what
        // the picker's text field here accepts.
        rule.onNode(hasSetTextAction() and hasText("Date", substring = true)).performTextReplacement(start.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        // The last 确定 is taken, because more than one node carries that text.
        rule.onAllNodesWithText("确定").onLast().performClick()
        rule.waitUntil(5_000) { data().semesters.any { it.startDate == start } }
        // Editing the start date changes the existing semester, leaving exactly one.
        assertEquals(1, data().semesters.size)
    }

    @Test
    fun weekPickedOnTheDataScreenShowsInTheWeekView() {
        menu("课表数据")
        rule.onNodeWithText("课表起始日").performClick()
        // Sets the week slider's value to 5 through its semantics action, which the week view must
        // then show as 第5周.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitUntil(5_000) { shows("第5周") }
    }

    @Test
    fun sectionsAndWeeksSetOnTheDataScreenShowInTheWeekView() {
        menu("课表数据")
        enter("最大节数", "一天最多节数", "8")
        enter("设置总周数", "总周数", "16")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitUntil(5_000) { shows("共16周") }
        // The left column must show section 8 and no section 9, which means it shows exactly the 8
        // sections entered.
        assertEquals(listOf(true, 0), listOf(sectionRows(8) > 0, sectionRows(9)))
    }

    @Test
    fun aCourseSurvivesZeroTotalWeeksAndSave() {
        rule.onNodeWithText("课表").performClick()
        rule.onNodeWithContentDescription("添加课程").performClick()
        rule.onNode(hasSetTextAction() and hasText("课程名称")).performTextInput("编译原理")
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.waitUntil(5_000) { data().courses.isNotEmpty() }
        menu("课表数据")
        // Zero total weeks is the edge case. The course added above must still be there after
        // saving.
        enter("设置总周数", "总周数", "0")
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(5_000) { data().displayRules.totalWeeks == 0 }
        assertEquals(listOf("编译原理"), data().courses.map { it.name })
    }

    @Test
    fun currentWeekSetInDisplayRulesShowsInTheWeekView() {
        menu("课表设置")
        rule.onNodeWithText("显示规则").performClick()
        // Three increments take the current week from 1 to 4, which is the 第4周 awaited below.
        repeat(3) { rule.onNodeWithContentDescription("增加当前周").performScrollTo().performClick() }
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(5_000) { shows("节假日设置") }
        // Back through the activity's dispatcher, which leaves the settings screens for the week
        // view.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { shows("第4周") }
    }

    @Test
    fun displayRulesAndHolidaysOpenFromTimetableSettings() {
        menu("课表设置")
        rule.onNodeWithText("显示规则").performClick()
        // The unmerged tree exposes the switch that sits beside the 显示周末 label. Turning it off
        // hides the weekend columns.
        rule.onNode(isToggleable() and hasAnySibling(hasText("显示周末")), useUnmergedTree = true).performScrollTo().performClick()
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(5_000) { shows("节假日设置") }
        rule.onNodeWithText("节假日设置").performClick()
        rule.onNodeWithContentDescription("添加节假日").performClick()
        rule.onNode(hasSetTextAction() and hasText("名称")).performTextReplacement("国庆")
        rule.onNodeWithText("添加").performClick()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("节假日设置").performClick()
        rule.onNodeWithText("国庆").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Weekday headers show again once the week view is back; 周六 must then be absent.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("周五").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, rule.onAllNodesWithText("周六").fetchSemanticsNodes().size)
    }

    @Test
    fun twoQuickDeletesOnAddedCoursesBothStay() {
        // Two courses written straight to the store, so the list opens with 2 entries.
        runBlocking { TimetableStore(context).addCourses(listOf(Course(name = "高数"), Course(name = "英语"))) }
        menu("已添课程")
        rule.waitUntil(5_000) { shows("一共 2 门课程") }
        rule.onNodeWithText("编辑").performClick()
        // Both taps in one go, before the list has been redrawn.
        val buttons = rule.onAllNodesWithContentDescription("删除").fetchSemanticsNodes().map { it.boundsInRoot.center }
        // Both clicks go in one touch-input batch, with no idle wait between them.
        rule.onRoot().performTouchInput { buttons.forEach { click(it) } }
        rule.waitUntil(5_000) { data().courses.isEmpty() }
    }

    @Test
    fun backOnAppearanceLeavesTheSavedBackground() {
        // The saved background is a file containing old, and its path is stored in the appearance
        // settings.
        val saved = File(context.filesDir, "background_image.jpg").apply { writeText("old") }
        runBlocking { TimetableStore(context).updateAppearance(AppearanceSettings(backgroundImageUri = saved.absolutePath)) }
        val picked = File(context.cacheDir, "new.jpg").apply { writeText("new") }
        menu("课表设置")
        rule.onNodeWithText("课表外观").performClick()
        rule.onNodeWithText("背景图片").performClick()
        // The image picker was started for a result, and this reads back its intent.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // Returns the new.jpg file as the picked image.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Waits until some file under filesDir holds new, showing the picked image has been copied
        // in.
        rule.waitUntil(5_000) { context.filesDir.listFiles()!!.any { it.isFile && it.readText() == "new" } }
        rule.onNodeWithContentDescription("返回").performClick()
        // Leaving with back, without saving, must leave the stored path on the file that still
        // reads old.
        assertEquals("old", File(data().appearance.backgroundImageUri!!).readText())
    }

    @Test
    fun themeColourPickedOnAppearanceIsSaved() {
        menu("课表设置")
        rule.onNodeWithText("课表外观").performClick()
        // The swatch sits right above its name.
        rule.onNodeWithText("绿色").performScrollTo().performTouchInput { click(Offset(centerX, -24.dp.toPx())) }
        rule.onNodeWithContentDescription("保存").performClick()
        // The saved colour for 绿色 must be #4CAF50.
        rule.waitUntil(5_000) { data().appearance.themeColor == "#4CAF50" }
    }

    @Test
    fun dataScreenSaveKeepsTheNameAndANegativeSectionCountKeepsTheSections() {
        menu("课表数据")
        enter("课表名称", "名称", "大一上")
        // A negative section count. The assertion below expects the earlier 12 to stay.
        enter("最大节数", "一天最多节数", "-3")
        rule.onNodeWithText("保存").performClick()
        // Waits for the week view to be back, showing 共20周, with the data screen gone.
        rule.waitUntil(5_000) { shows("共20周") && !shows("课表信息") }
        assertEquals("大一上", data().getCurrentTimetable().name)
        assertEquals(12, data().settings.sectionsPerDay)
    }

    @Test
    fun weeksTypedForANewTimetableLeaveTheCurrentSemester() {
        menu("课表管理")
        rule.onNodeWithContentDescription("新建课表").performClick()
        // The 16 weeks are typed into the new timetable's form.
        enter("设置总周数", "总周数", "16")
        rule.onNodeWithContentDescription("保存并退出").performClick()
        rule.onNodeWithText("保存").performClick()
        // Waits until the 保存课表 dialog has closed.
        rule.waitUntil(5_000) { !shows("保存课表") }
        // The current semester keeps 20 weeks, and the new one gets 16.
        assertEquals(listOf(20, 16), data().semesters.map { it.totalWeeks })
    }

    @Test
    fun zeroTotalWeeksStillOpensTheWeekPicker() {
        menu("课表数据")
        enter("设置总周数", "总周数", "0")
        rule.onNodeWithText("课表起始日").performClick()
        // The week picker still opens when total weeks is 0.
        rule.onNodeWithText("选择当前周").assertExists()
    }
}
