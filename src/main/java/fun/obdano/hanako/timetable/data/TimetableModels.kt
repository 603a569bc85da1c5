/*
 * Provides default class-period times, converts a course's color to a Compose color, gives display
 * names for weekdays and week types, and works out week numbers. calculateCurrentWeek gives the
 * current teaching week. Course.isActiveInWeek uses a week number to decide whether a course meets
 * that week.
 */
package `fun`.obdano.hanako.timetable.data

import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.temporal.ChronoUnit

// ==================== 默认数据 ====================

internal fun defaultSectionTimes(): List<SectionTime> = listOf(
    SectionTime("08:00", "08:50"), SectionTime("09:00", "09:50"),
    SectionTime("10:10", "11:00"), SectionTime("11:10", "12:00"),
    SectionTime("13:30", "14:20"), SectionTime("14:30", "15:20"),
    SectionTime("15:40", "16:30"), SectionTime("16:40", "17:30"),
    SectionTime("18:30", "19:20"), SectionTime("19:30", "20:20"),
    SectionTime("20:30", "21:20"),
    SectionTime("21:25", "21:30"), SectionTime("21:35", "21:40"),
    SectionTime("21:45", "21:50"), SectionTime("21:55", "22:00"),
    SectionTime("22:05", "22:10"), SectionTime("22:15", "22:20"),
    SectionTime("22:25", "22:30"), SectionTime("22:35", "22:40"),
    SectionTime("22:45", "22:50")
)

internal fun defaultSectionStartTimes(): List<String> =
    listOf("08:00", "09:00", "10:10", "11:10", "13:30", "14:30", "15:40", "16:40", "19:00", "20:00", "21:00", "22:00")

internal fun defaultSectionEndTimes(): List<String> =
    listOf("08:50", "09:50", "11:00", "12:00", "14:20", "15:20", "16:30", "17:30", "19:50", "20:50", "21:50", "22:50")

// ==================== 扩展函数 ====================

fun Course.toComposeColor(): Color {
    // A blank colorHex, or one that parseColor rejects, falls back to the color of colorTag.
    return if (colorHex.isNotBlank()) {
        try {
            android.graphics.Color.parseColor(colorHex).let { Color(it) }
        } catch (e: Exception) {
            colorTag.toComposeColor()
        }
    } else {
        colorTag.toComposeColor()
    }
}

fun CourseColorTag.toComposeColor(): Color {
    // Nothing is caught here, so an unparseable tag hex throws.
    return Color(android.graphics.Color.parseColor(colorHex))
}

fun getDayOfWeekName(dayOfWeek: Int): String = when (dayOfWeek) {
    1 -> "周一"
    2 -> "周二"
    3 -> "周三"
    4 -> "周四"
    5 -> "周五"
    6 -> "周六"
    7 -> "周日"
    else -> "未知"
}

fun WeekType.getDisplayName(): String = when (this) {
    WeekType.ALL -> "全周"
    WeekType.ODD -> "单周"
    WeekType.EVEN -> "双周"
}

fun calculateCurrentWeek(semesterStart: LocalDate, totalWeeks: Int, weekStartDay: Int = 1): Int {
    val today = LocalDate.now()
    // Any date before the semester start counts as week 1.
    if (today.isBefore(semesterStart)) return 1
    val daysSinceStart = ChronoUnit.DAYS.between(semesterStart, today).toInt()

    // 计算学期开始日相对于每周起始日的偏移天数
    val semesterStartDow = semesterStart.dayOfWeek.value // 1=周一, 7=周日
    // Example: the semester starts on a Wednesday (3) and weekStartDay is 1, so offset is 2. The
    // following Monday is 5 days later, and (5 + 2) / 7 + 1 = 2.
    val offset = (semesterStartDow - weekStartDay + 7) % 7

    val weekNumber = (daysSinceStart + offset) / 7 + 1
    // Weeks past the end stay at totalWeeks.
    return weekNumber.coerceIn(1, totalWeeks)
}

fun Course.isActiveInWeek(week: Int): Boolean {
    // A non-empty weekRanges replaces startWeek..endWeek, and both bounds are inclusive.
    val inRange = if (weekRanges.isNotEmpty()) {
        weekRanges.any { (start, end) -> week >= start && week <= end }
    } else {
        week in startWeek..endWeek
    }
    if (!inRange) return false
    // Parity is checked only after the range test. For example, week 3 passes ODD and fails EVEN.
    return when (weekType) {
        WeekType.ALL -> true
        WeekType.ODD -> week % 2 == 1
        WeekType.EVEN -> week % 2 == 0
    }
}
