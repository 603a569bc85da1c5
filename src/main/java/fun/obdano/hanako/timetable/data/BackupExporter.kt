package `fun`.obdano.hanako.timetable.data

import android.content.Context
import kotlinx.serialization.json.Json

/** 备份导出工具 */
object BackupExporter {

    /**
     * encodeDefaults is off, so the default version 1 and a null semesterName are left out of the
     * output.
     */
    private val json = Json {
        ignoreUnknownKeys = true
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
