package `fun`.obdano.hanako.timetable.data

import java.util.UUID
import kotlinx.serialization.Serializable

/** 一门课程的完整实体模型 */
@Serializable
data class Course(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val teacher: String = "",
    val location: String = "",
    val dayOfWeek: Int = 1,
    val startSection: Int = 1,
    val endSection: Int = 1,
    val colorTag: CourseColorTag = CourseColorTag.BLUE,
    val colorHex: String = "",
    val reminderMinutes: Int = 15,
    val weekType: WeekType = WeekType.ALL,
    val startWeek: Int = 1,
    val endWeek: Int = 20,
    val note: String = "",
    val useCustomTime: Boolean = false,
    val customStartTime: String = "",
    val customEndTime: String = "",
    val weekRanges: List<Pair<Int, Int>> = emptyList()
)
