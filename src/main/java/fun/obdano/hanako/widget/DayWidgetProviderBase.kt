/*
 * Draws the today's-courses home-screen widget. It reads the timetable JSON from
 * SharedPreferences, decodes it or falls back to the default timetable, and passes it through
 * TimetableStore's week calculation. It then fills one RemoteViews with a header and one row per
 * course on today's weekday. Subclasses only give the widget layout, and the row layout is chosen
 * from it. onUpdate pushes the same views to every id and then re-arms WidgetUpdateScheduler. The
 * companion's updateAll runs onUpdate for both widget sizes when called from outside the widget
 * framework.
 */
package `fun`.obdano.hanako.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import `fun`.obdano.hanako.R
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.data.getDayOfWeekName
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.Json

/**
 * 今日课程小组件：从 TimetableStore 同步到 SharedPreferences 的课表 JSON 读出今天的课，
 * 逐行放进 widget_course_list；没有课时显示 widget_empty（可带用户选择的图片）。
 */
abstract class DayWidgetProviderBase : AppWidgetProvider() {

    /**
     * This is the widget's root layout. It also picks the row layout: only R.layout.widget_day_2x2
     * gets the compact 2x2 rows.
     */
    abstract val layoutResId: Int

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The content does not depend on the widget id, so one RemoteViews is built and reused for
        // every id.
        val views = buildViews(context)
        appWidgetIds.forEach { appWidgetManager.updateAppWidget(it, views) }
        // Rescheduling follows every update, so the next refresh alarm is armed even when the
        // system, not the receiver, started the update.
        WidgetUpdateScheduler.schedule(context)
    }

    private fun buildViews(context: Context): RemoteViews {
        // A missing key leaves json null, and a decode that throws becomes null through getOrNull.
        // In both cases the widget shows createDefaultTimetableData instead of failing the update.
        val json = context.getSharedPreferences("timetable_settings", Context.MODE_PRIVATE).getString("timetable_data", null)
        val store = TimetableStore(context)
        val data = store.autoCalculateCurrentWeek(
            json?.let { runCatching { Json { ignoreUnknownKeys = true }.decodeFromString(TimetableData.serializer(), it) }.getOrNull() }
                ?: TimetableStore.createDefaultTimetableData()
        )
        val today = LocalDate.now()
        // The week comes from the semester whose id equals currentSemesterId. If no semester
        // matches, it falls back to displayRules.currentWeek.
        val week = data.semesters.find { it.id == data.currentSemesterId }?.currentWeek ?: data.displayRules.currentWeek
        // If no section table matches, times is empty, so every course without custom times shows
        // blank start and end times.
        val times = data.sectionTimeTables.find { it.id == data.currentSectionTimeTableId }?.times.orEmpty()
        // java.time numbers the days 1 for Monday through 7 for Sunday, and getDayOfWeekName below
        // gets the same number.
        val courses = store.getCoursesForDay(data, today.dayOfWeek.value, week)

        val views = RemoteViews(context.packageName, layoutResId)
        views.setTextViewText(R.id.widget_title, data.getCurrentTimetable().name)
        views.setTextViewText(R.id.widget_date, "${today.monthValue}月${today.dayOfMonth}日")
        views.setTextViewText(R.id.widget_day_name, getDayOfWeekName(today.dayOfWeek.value))
        views.setTextViewText(R.id.widget_week, "第${week}周")
        // The list starts with no rows, so the rows shown are exactly the courses added in the
        // loop below.
        views.removeAllViews(R.id.widget_course_list)
        val itemLayout = if (layoutResId == R.layout.widget_day_2x2) R.layout.widget_course_item_2x2 else R.layout.widget_course_item
        for (course in courses) {
            val item = RemoteViews(context.packageName, itemLayout)
            // Sections are numbered from 1 and the list from 0, so section 1 reads times[0]. A
            // section beyond the table makes getOrNull return null, and the time shows as an empty
            // string.
            val start = if (course.useCustomTime) course.customStartTime else times.getOrNull(course.startSection - 1)?.startTime.orEmpty()
            val end = if (course.useCustomTime) course.customEndTime else times.getOrNull(course.endSection - 1)?.endTime.orEmpty()
            // course.colorHex is used unless it is blank; then the tag's colour is used. A string
            // that parseColor rejects throws, and the row falls back to Color.GRAY.
            val color = runCatching { Color.parseColor(course.colorHex.ifBlank { course.colorTag.colorHex }) }.getOrDefault(Color.GRAY)
            // setInt stores the method name, and setBackgroundColor(color) is called on the bar
            // when the host applies the views.
            item.setInt(R.id.course_color_bar, "setBackgroundColor", color)
            item.setTextViewText(R.id.course_name, course.name)
            item.setTextViewText(R.id.course_location, course.location)
            item.setTextViewText(R.id.course_time, "第${course.startSection}-${course.endSection}节")
            item.setTextViewText(R.id.course_start_time, start)
            item.setTextViewText(R.id.course_end_time, end)
            views.addView(R.id.widget_course_list, item)
        }
        // The list and the empty view are always set to opposite visibility, so exactly one of
        // them shows.
        views.setViewVisibility(R.id.widget_course_list, if (courses.isEmpty()) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.widget_empty, if (courses.isEmpty()) View.VISIBLE else View.GONE)
        val imagePath = context.getSharedPreferences("widget_settings", Context.MODE_PRIVATE).getString("empty_view_image_path", null)
        // The image is decoded only when a path is stored and the file exists. decodeFile can
        // still return null for a file it cannot read, and then the image stays hidden.
        val image = imagePath?.takeIf { File(it).exists() }?.let { BitmapFactory.decodeFile(it) }
        if (image != null) views.setImageViewBitmap(R.id.widget_empty_image, image)
        // Visibility is set on every build, so an image that was deleted since the last update is
        // hidden again.
        views.setViewVisibility(R.id.widget_empty_image, if (image != null) View.VISIBLE else View.GONE)
        return views
    }

    companion object {
        /** 刷新桌面上所有今日课程小组件 */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // These instances exist only to supply their class to ComponentName and to run
            // onUpdate. They are not the instances the system creates for the widgets.
            listOf(DayWidgetProvider2x2(), DayWidgetProvider2x4()).forEach { provider ->
                val ids = manager.getAppWidgetIds(ComponentName(context, provider.javaClass))
                // A size with no widget placed is skipped, and its onUpdate, with the scheduling
                // inside it, does not run.
                if (ids.isNotEmpty()) provider.onUpdate(context, manager, ids)
            }
        }
    }
}
