package `fun`.obdano.hanako.timetable.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * 课表数据模型
 */
@Serializable
data class Timetable(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "默认课表",
    val description: String = "",
    val courses: List<Course> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val isDefault: Boolean = false,
    val sectionTimeTableId: String = "",
    val displayRules: DisplayRules = DisplayRules(),
)
