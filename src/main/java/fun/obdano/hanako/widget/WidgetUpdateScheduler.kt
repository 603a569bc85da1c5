/*
 * Schedules alarms that broadcast a widget refresh to WidgetUpdateReceiver. schedule reads the
 * active section-time table from the timetable settings (or a built-in default list) and sets one
 * alarm per section end time still ahead today, plus one for midnight. It then stores today's date
 * so later calls on the same day return at once. Each alarm's request code is the hash of a tag
 * built from the end time, so cancelAll rebuilds the same tags to cancel them. reset clears the
 * date mark so the next schedule runs again.
 */
package `fun`.obdano.hanako.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import `fun`.obdano.hanako.timetable.data.SectionTime
import `fun`.obdano.hanako.timetable.data.TimetableData
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json

/**
 * 小部件定时刷新调度器
 *
 * 每天精确到分地调度下次刷新 Alarm，
 * 只在每节课的 endTime 时触发，
 * 每天只调度一次。优先使用 AlarmManager.setExactAndAllowWhileIdle 确保精确。
 */
object WidgetUpdateScheduler {

    /**
     * This preferences file holds only the last scheduled date and is kept apart from the
     * timetable settings.
     */
    private const val PREFS_NAME = "widget_update_scheduler"
    private const val KEY_LAST_SCHEDULED_DATE = "last_scheduled_date"
    /**
     * Scheduling and cancelling both set this action, because cancel only finds a PendingIntent
     * whose intent matches.
     */
    private const val ACTION_UPDATE_WIDGETS = "fun.obdano.hanako.widget.UPDATE_WIDGETS"

    /**
     * 检查是否有权限精确调度闹钟（Android 12+ 需要 SCHEDULE_EXACT_ALARM）
     */
    private fun canScheduleExactAlarms(context: Context): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Below Android S, exact alarms need no permission check, so the method returns true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else {
            true
        }
    }

    /**
     * 调度当天的所有节课刷新闹钟。如果当天已调度过，不重复调度。
     */
    fun schedule(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val today = LocalDate.now().toString()

        // 检查是否已调度过今天的闹钟
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastScheduled = prefs.getString(KEY_LAST_SCHEDULED_DATE, null)
        // Once today's date is stored, timetable changes made later that day are not picked up
        // unless reset is called.
        if (lastScheduled == today) return

        // 读取节课时间
        val sectionTimes = loadSectionTimes(context)
        val now = LocalTime.now()
        val formatter = DateTimeFormatter.ofPattern("HH:mm")

        // 每节课 endTime 触发刷新，只在 now 之后的节课
        for (section in sectionTimes) {
            // End times that do not match "HH:mm" are skipped, because the two-digit pattern
            // rejects a value such as "8:50".
            val endTime = runCatching { LocalTime.parse(section.endTime, formatter) }.getOrNull() ?: continue
            // End times at or before now are left out here; scheduleAlarm would otherwise push
            // them to tomorrow.
            if (endTime.isAfter(now)) {
                // Sections that share an end time produce the same tag and request code, so
                // FLAG_UPDATE_CURRENT leaves only one alarm for them.
                scheduleAlarm(context, alarmManager, endTime, "section_end_${section.endTime}")
            }
        }

        // 午夜刷新
        val midnight = LocalTime.of(0, 0)
        // Midnight today has always passed, so scheduleAlarm moves this alarm to 00:00 tomorrow.
        scheduleAlarm(context, alarmManager, midnight, "midnight")

        // 标记已调度
        prefs.edit().putString(KEY_LAST_SCHEDULED_DATE, today).apply()
    }

    /**
     * 取消所有已调度的闹钟
     */
    fun cancelAll(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val sectionTimes = loadSectionTimes(context)

        for (section in sectionTimes) {
            cancelAlarm(context, alarmManager, "section_end_${section.endTime}")
        }
        cancelAlarm(context, alarmManager, "midnight")
    }

    /**
     * 清除调度标记并立即重新调度
     */
    fun reset(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Removing the mark lets the following schedule call get past its same-day check.
        prefs.edit().remove(KEY_LAST_SCHEDULED_DATE).apply()
        // 立即调度当天的闹钟
        schedule(context)
    }

    private fun scheduleAlarm(
        context: Context,
        alarmManager: AlarmManager,
        time: LocalTime,
        tag: String
    ) {
        val intent = Intent(context, WidgetUpdateReceiver::class.java).apply {
            action = ACTION_UPDATE_WIDGETS
        }
        // The request code comes from tag.hashCode(), so the same tag always addresses the same
        // PendingIntent. FLAG_IMMUTABLE is required on Android S and later.
        val pendingIntent = PendingIntent.getBroadcast(
            context, tag.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val now = LocalDate.now()
        val triggerDateTime = LocalDateTime.of(now, time)
        val triggerTimeMillis = triggerDateTime.atZone(ZoneId.systemDefault())
            .toInstant().toEpochMilli()

        // 如果时间已过，调度到明天
        val finalTime = if (triggerTimeMillis <= System.currentTimeMillis()) {
            LocalDateTime.of(now.plusDays(1), time).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli()
        } else {
            triggerTimeMillis
        }

        // Exceptions from either call, such as a SecurityException from the exact call, are
        // swallowed, so that alarm is simply not set.
        runCatching {
            if (canScheduleExactAlarms(context)) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    finalTime,
                    pendingIntent
                )
            } else {
                // 降级为非精确闹钟
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    finalTime,
                    pendingIntent
                )
            }
        }
    }

    private fun cancelAlarm(context: Context, alarmManager: AlarmManager, tag: String) {
        val intent = Intent(context, WidgetUpdateReceiver::class.java).apply {
            action = ACTION_UPDATE_WIDGETS
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, tag.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The rebuilt PendingIntent matches by request code and intent, so this removes the alarm
        // that was set with the same tag.
        alarmManager.cancel(pendingIntent)
    }

    private fun loadSectionTimes(context: Context): List<SectionTime> {
        val prefs = context.getSharedPreferences("timetable_settings", Context.MODE_PRIVATE)
        val dataJson = prefs.getString("timetable_data", null)
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        if (!dataJson.isNullOrBlank()) {
            // The inlined runCatching lets the return exit loadSectionTimes directly. Decoding
            // errors fall through to the default list.
            runCatching {
                val data = json.decodeFromString(TimetableData.serializer(), dataJson)
                // If no table has the current id, the default list below is used.
                val currentTable = data.sectionTimeTables.find { it.id == data.currentSectionTimeTableId }
                if (currentTable != null) return currentTable.times
            }
        }
        // These twelve default sections are used when the stored data is missing, blank, fails to
        // decode or has no matching table.
        return listOf(
            SectionTime("08:00", "08:50"),
            SectionTime("09:00", "09:50"),
            SectionTime("10:00", "10:50"),
            SectionTime("11:00", "11:50"),
            SectionTime("13:30", "14:20"),
            SectionTime("14:30", "15:20"),
            SectionTime("15:30", "16:20"),
            SectionTime("16:30", "17:20"),
            SectionTime("19:00", "19:50"),
            SectionTime("20:00", "20:50"),
            SectionTime("21:00", "21:50"),
            SectionTime("22:00", "22:50")
        )
    }
}
