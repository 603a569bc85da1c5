/*
 * Drives the timetable settings screens with Compose UI tests. open() clears the store, runs an
 * optional setup and hosts every route in a NavHost fed by the store's flow. It then navigates to
 * the route under test. Tests click and type by visible labels and content descriptions. They then
 * poll the store through waitForData, because saves reach DataStore asynchronously. typeInto,
 * toggle and pickDate hide how fields, switches and the Material date picker are found.
 */
package `fun`.obdano.hanako.timetable.settings

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.stubs.Backend
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.ui.ClassReminderScreen
import `fun`.obdano.hanako.ui.FaqScreen
import `fun`.obdano.hanako.ui.TimetableAboutScreen
import `fun`.obdano.hanako.ui.TimetableScreen
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.ui.GlobalSettingsScreen
import `fun`.obdano.hanako.ui.SectionTimeEditScreen
import `fun`.obdano.hanako.ui.SectionTimeSettingsScreen
import `fun`.obdano.hanako.ui.TimetableAppearanceScreen
import `fun`.obdano.hanako.ui.TimetableDataScreen
import `fun`.obdano.hanako.ui.TimetableDisplayRulesScreen
import `fun`.obdano.hanako.ui.TimetableHolidaySettingsScreen
import `fun`.obdano.hanako.ui.TimetableManagerScreen
import `fun`.obdano.hanako.ui.TimetableSemesterSettingsScreen
import `fun`.obdano.hanako.ui.TimetableSettingsScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Each settings route as the app's NavHost declares it (same wrappers, same arguments), over the
 * real DataStore-backed TimetableStore.
 */
@RunWith(RobolectricTestRunner::class)
class TimetableSettingsScreensTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Built on the application context, the same storage the screens write to.
     */
    private val store = TimetableStore(ApplicationProvider.getApplicationContext<Context>())
    /**
     * Set inside setContent, so it is valid only after open() has composed.
     */
    private lateinit var nav: NavHostController

    /**
     * Reads the current snapshot, blocking the test thread.
     */
    private fun data() = runBlocking { store.timetableData.first() }

    /**
     * Polls for up to 5 s and fails the test with a timeout if the check never holds.
     */
    private fun waitForData(check: (TimetableData) -> Boolean) = rule.waitUntil(5_000) { check(data()) }

    private fun open(route: String, setup: suspend () -> Unit = {}) {
        // setup runs after clearing, so the data it seeds is what the screen first sees.
        runBlocking { store.clearAllData(); setup() }
        // Passing this as the initial value means the screens start with real data, not an empty
        // first frame.
        val initial = data()
        rule.setContent {
            nav = rememberNavController()
            val timetableData = store.timetableData.collectAsState(initial)
            NavHost(nav, startDestination = "start") {
                // "start" is an empty destination, so the tested route sits above it on the back
                // stack.
                composable("start") {}
                composable("timetable_semester_settings") { TimetableSemesterSettingsScreen(timetableStore = store, navController = nav, timetableData = timetableData) }
                composable("timetable_settings") { TimetableSettingsScreen(timetableStore = store, navController = nav, timetableData = timetableData) }
                // The route argument is read by the screen from its back stack entry.
                composable("timetable_data/{timetableId}") { TimetableDataScreen(timetableStore = store, navController = nav, timetableData = timetableData) }
                composable("section_time_settings") { SectionTimeSettingsScreen(timetableStore = store, navController = nav, timetableData = timetableData) }
                composable("section_time_edit/{sectionTimeTableId}") { SectionTimeEditScreen(timetableStore = store, navController = nav, timetableData = timetableData) }
                composable("global_settings") { GlobalSettingsScreen(timetableStore = store, navController = nav, timetableData = timetableData) }
                composable("class_reminder") { ClassReminderScreen(navController = nav) }
                composable("timetable_holiday_settings") { TimetableHolidaySettingsScreen(timetableStore = store, navController = nav, timetableData = timetableData) }
                composable("timetable_manager") { TimetableManagerScreen(timetableStore = store, navController = nav, timetableData = timetableData) }
                composable("timetable_appearance") { TimetableAppearanceScreen(timetableStore = store, navController = nav, timetableData = timetableData) }
                composable("timetable") {
                    val context = ApplicationProvider.getApplicationContext<Context>()
                    TimetableScreen(timetableStore = store, navController = nav, context = context, authRepository = AuthRepository.getInstance(context),
                        timetableData = timetableData, selectedCourse = remember { mutableStateOf<Course?>(null) })
                }
                composable("timetable_about") { TimetableAboutScreen(navController = nav) }
                composable("faq") { FaqScreen(navController = nav) }
                composable("timetable_display_rules") { TimetableDisplayRulesScreen(timetableStore = store, navController = nav, timetableData = timetableData) }
            }
        }
        // Navigation waits until the NavHost graph is set; waitForIdle then lets the route
        // compose.
        rule.runOnIdle { nav.navigate(route) }
        rule.waitForIdle()
    }

    private fun typeInto(label: String, text: String) {
        // Matches an editable node whose label or current text contains the string. Replacing the
        // text clears any prefilled value.
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(text)
    }

    /**
     * Searched in the unmerged tree, where the switch is its own node beside its title. It is
     * scrolled into view first in case the list puts it off screen.
     */
    private fun toggle(title: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(title)), useUnmergedTree = true).performScrollTo().performClick()

    @Test
    fun newTimetableIsCreatedAndBecomesCurrent() {
        open("timetable_manager")
        rule.onNodeWithContentDescription("新建课表").performClick()
        // The page that opens shows the same text as its title.
        rule.onNodeWithText("新建课表").assertExists()
        rule.onNodeWithText("课表名称").performClick()
        typeInto("名称", "大三上")
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithContentDescription("保存并退出").performClick()
        rule.onNodeWithText("保存").performClick()
        waitForData { it.getCurrentTimetable().name == "大三上" }
        // The default timetable plus the new one.
        assertEquals(2, data().timetables.size)
        rule.onNodeWithText("大三上").assertExists()
    }

    @Test
    fun managerRenamesTheCheckedTimetable() {
        open("timetable_manager")
        rule.onNodeWithText("编辑").performClick()
        rule.onNodeWithText("重命名").performClick()
        // The rename field is prefilled with the current name, which is how it is found.
        typeInto("默认课表", "我的课表")
        rule.onNodeWithText("确定").performClick()
        waitForData { it.timetables.single().name == "我的课表" }
    }

    @Test
    fun semesterStartDateSetsTheCurrentWeek() {
        open("timetable_semester_settings")
        rule.onNodeWithText("编辑").performClick()
        // The start date shown in 年月日 form is the button that opens the date picker.
        rule.onNodeWithText(data().semesters.single().startDate.format(DateTimeFormatter.ofPattern("yyyy年M月d日"))).performClick()
        pickDate(LocalDate.now().minusDays(14))
        rule.onNodeWithText("保存").performClick()
        // Fourteen days back is exactly two weeks, so today falls in week 3 whatever the weekday.
        waitForData { it.semesters.single().currentWeek == 3 }
        rule.onNodeWithText("共 20 周 · 当前第 3 周").assertExists()
    }

    @Test
    fun sectionTimeEditChecksOverlapsAndSaves() {
        open("section_time_settings")
        rule.onNodeWithText("新建").performClick()
        typeInto("名称", "晚课表")
        rule.onNodeWithText("确定").performClick()
        // The new table is listed after the default one.
        waitForData { it.sectionTimeTables.map { t -> t.name } == listOf("默认时间表", "晚课表") }
        // The name shows on more than one node; the last one is clicked.
        rule.onAllNodesWithText("默认时间表").onLast().performClick()
        rule.onNodeWithText("第 1 节").performClick()
        // An end time of 09:10 runs past section 2's 09:00 start.
        typeInto("结束时间", "09:10")
        rule.onNodeWithText("确定").performClick()
        // The check reports the overlap with both times, and saving is still allowed afterwards.
        rule.onNodeWithText("检查").performClick()
        rule.onNodeWithText("第 1 节的结束时间 (09:10) 晚于第 2 节的开始时间 (09:00)").assertExists()
        rule.onNodeWithText("确定").performClick()
        // The save button may sit below the visible list, so the scrollable container is scrolled
        // to it.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("保存"))
        rule.onNodeWithText("保存").performClick()
        waitForData { it.sectionTimeTables[0].times[0].endTime == "09:10" }
    }

    @Test
    fun displayRulesHideTheWeekend() {
        open("timetable_display_rules")
        toggle("显示周末")
        rule.onNodeWithText("保存").performClick()
        waitForData { !it.displayRules.showWeekend }
        rule.runOnIdle { nav.navigate("timetable") }
        // With the weekend hidden, the grid still shows Friday but has no Saturday header.
        rule.onAllNodesWithText("周五").onFirst().assertExists()
        rule.onAllNodesWithText("周六").assertCountEquals(0)
    }

    @Test
    fun appearanceSwitchIsSaved() {
        open("timetable_appearance")
        toggle("粗体")
        rule.onNodeWithContentDescription("保存").performClick()
        waitForData { it.appearance.courseTextBold }
    }

    @Test
    fun settingsHubOpensTheCurrentTimetablesDataAboutAndFaq() {
        open("timetable_settings")
        rule.onNodeWithText("课表数据").performClick()
        rule.onNodeWithText("课表信息").assertExists()
        // The data route receives the current timetable's id as its timetableId argument.
        rule.runOnIdle { assertEquals(data().currentTimetableId, nav.currentBackStackEntry?.arguments?.getString("timetableId")) }
        rule.runOnIdle { nav.navigate("timetable_about") }
        // The about page shows this version string.
        rule.onNodeWithText("4.1.0").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.runOnIdle { nav.navigate("faq") }
        rule.onNodeWithText("常见问题").assertExists()
    }

    @Test
    fun globalSettingsSwitchTheCurrentTimetable() {
        // The second timetable exists before the screen composes, so it is offered in the picker.
        open("global_settings") { store.addTimetable("实验课表") }
        rule.onNodeWithText("设置当前课表").performClick()
        rule.onNodeWithText("实验课表").performClick()
        rule.onNodeWithText("加载").performClick()
        waitForData { it.getCurrentTimetable().name == "实验课表" }
        // Turning on the update check asks the backend replacement at once.
        NetworkClientProvider.baseUrl = Backend.start()
        toggle("自动检查更新")
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("上课提醒").performClick()
        // the reminder page shows its switch once the stored settings are read
        rule.waitUntil(5_000) { rule.onAllNodesWithText("开启上课提醒").fetchSemanticsNodes().isNotEmpty() }
        toggle("开启上课提醒")
        // The reminder switch starts on, so one toggle turns enableReminder off.
        waitForData { !it.settings.enableReminder }
    }

    private fun pickDate(date: LocalDate) {
        // The picker opens in calendar mode; switching to text input lets the date be typed. The
        // description is the picker's English one, hence substring and ignoreCase.
        rule.onNodeWithContentDescription("Switch to text input mode", substring = true, ignoreCase = true).performClick()
        // The text field takes month, day and year as plain digits.
        typeInto("Date", date.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        // The date dialog's confirm button is the last node with that text.
        rule.onAllNodesWithText("确定").onLast().performClick()
    }

    @Test
    fun holidayIsAddedAndADaysClassesMove() {
        val today = LocalDate.now()
        // The course sits on today's weekday, so moving today's classes has something to move.
        open("timetable_holiday_settings") { store.addCourse(Course(name = "高数", dayOfWeek = today.dayOfWeek.value)) }
        rule.onNodeWithContentDescription("添加节假日").performClick()
        typeInto("名称", "国庆")
        rule.onNodeWithText("添加").performClick()
        waitForData { it.holidays.singleOrNull()?.name == "国庆" }
        rule.onNodeWithContentDescription("删除国庆").performClick()
        waitForData { it.holidays.isEmpty() }
        rule.onNodeWithText("日期之间调课").performClick()
        // Today's ISO date labels the from-day field; the last match is the one in the move
        // dialog.
        rule.onAllNodesWithText(today.toString()).onLast().performClick()
        pickDate(today.plusDays(1))
        rule.onNodeWithText("确定").performClick()
        // Some course now lands on tomorrow's weekday.
        waitForData { d -> d.courses.any { it.dayOfWeek == today.plusDays(1).dayOfWeek.value } }
    }
}
