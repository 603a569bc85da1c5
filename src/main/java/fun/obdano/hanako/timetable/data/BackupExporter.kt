package `fun`.obdano.hanako.timetable.data

import android.content.Context
import kotlinx.serialization.json.Json

/** 备份导出工具 */
object BackupExporter {

    /**
     * encodeDefaults writes fields left at their defaults, so the timestamp, which equals its
     * default when the backup is encoded in the millisecond it was built, is never left out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /** 创建备份JSON */
    fun createBackupJson(
            context: Context,
            timetableData: TimetableData,
            courses: List<Course>,
            semesterName: String? = null
    ): String {
        val backup =
                BackupData(
                        timetableData = timetableData,
                        courses = courses,
                        semesterName = semesterName
                )
        return json.encodeToString(BackupData.serializer(), backup)
    }
}
