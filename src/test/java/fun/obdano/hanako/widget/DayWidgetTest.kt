/*
 * Robolectric tests for the 2×4 day widget. The first test renders the widget from timetable data
 * saved through TimetableStore and checks its course list, time labels, week label and empty
 * state. The second checks that saving new section end times leaves an AlarmManager alarm at the
 * next end time. widgetWith clears the store before each save, so every widget shows only the
 * courses of that call.
 */
package `fun`.obdano.hanako.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import `fun`.obdano.hanako.R
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.SectionTime
import `fun`.obdano.hanako.timetable.data.TimetableStore
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DayWidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * ISO day of week, 1 for Monday to 7 for Sunday, so `today % 7 + 1` is always another day: 7
     * wraps to 1.
     */
    private val today = LocalDate.now().dayOfWeek.value

    /** Stores the courses through TimetableStore (which copies the JSON for the widget) and adds a 2×4 widget. */
    private fun widgetWith(vararg courses: Course): View = runBlocking {
        val store = TimetableStore(context)
        store.clearAllData()
        val data = store.getFreshData()
        // Every semester starts today, which puts today in week one; the "第1周" assertion depends
        // on this.
        store.save(data.copy(courses = courses.toList()).copy(semesters = data.semesters.map {
            it.copy(startDateEpochDay = LocalDate.now().toEpochDay())
        }))
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val id = manager.createWidget(DayWidgetProvider2x4::class.java, R.layout.widget_day_2x4)
        manager.getViewFor(id)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.list() = findViewById<ViewGroup>(R.id.widget_course_list)!!
    private fun View.emptyVisibility() = findViewById<View>(R.id.widget_empty)!!.visibility

    @Test
    fun showsTodaysCoursesInOrderOrTheEmptyState() {
        val view = widgetWith(
            Course(name = "下午课", dayOfWeek = today, startSection = 5, endSection = 6),
            Course(name = "明天的课", dayOfWeek = today % 7 + 1, startSection = 1),
            Course(name = "早课", dayOfWeek = today, startSection = 1, endSection = 2),
        )
        val list = view.list()
        // The courses are passed with section 5 before section 1, so this checks that the list is
        // sorted by start section and that tomorrow's course is left out.
        assertEquals(listOf("早课", "下午课"), (0 until list.childCount).map { list.getChildAt(it).text(R.id.course_name) })
        // 08:00 and 15:20 are the start of section 1 and the end of section 6 in the section times
        // that getFreshData supplies.
        assertEquals("08:00", list.getChildAt(0).text(R.id.course_start_time))
        assertEquals("15:20", list.getChildAt(1).text(R.id.course_end_time))
        assertEquals("第1周", view.text(R.id.widget_week))
        assertEquals(View.GONE, view.emptyVisibility())

        // The only course is on another day, so the list must have no children and the empty view
        // must show.
        val empty = widgetWith(Course(name = "明天的课", dayOfWeek = today % 7 + 1))
        assertEquals(View.VISIBLE, empty.emptyVisibility())
        assertEquals(0, empty.list().childCount)
    }

    @Test
    fun schedulerSetsNextAlarmAtNextPeriodEnd() = runBlocking {
        val store = TimetableStore(context)
        store.clearAllData()
        val data = store.getFreshData()
        // One end time per hour, "00:30" through "23:30"; every section starts at "00:00".
        val ends = (0..23).map { "%02d:30".format(it) }
        // Saving re-plans the alarms from the new section end times.
        store.save(data.copy(sectionTimeTables = data.sectionTimeTables.map { t -> t.copy(times = ends.map { SectionTime("00:00", it) }) }))
        val now = LocalTime.now()
        // At 14:10 this gives 14:30 today; after 23:30 nothing is later, so the expected alarm is
        // the next midnight.
        val next = ends.map { LocalTime.parse(it) }.firstOrNull { it.isAfter(now) }
            ?.let { LocalDate.now().atTime(it) } ?: LocalDate.now().plusDays(1).atStartOfDay()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // alarms for end times no longer in the table may stay pending beside the new ones
        val at = next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertTrue("$at in ${alarms.map { it.triggerAtMs }}", alarms.any { it.triggerAtMs == at })
    }
}
