/*
 * Holds one backup: format version, creation time, timetable data, courses and an optional
 * semester name.
 */
package `fun`.obdano.hanako.timetable.data

import kotlinx.serialization.Serializable

@Serializable
data class BackupData(
    val version: Int = 1,                   // 备份格式版本
    val timestamp: Long = System.currentTimeMillis(), // 备份时间戳
    val timetableData: TimetableData,       // 课表基本数据
    val courses: List<Course>,              // 课程列表
    val semesterName: String? = null        // 学期名称（可选）
)
