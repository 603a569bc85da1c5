/*
 * Writes the current timetable as a JSON backup into the app cache and offers it to other apps
 * through a share chooser. Invoke runs the steps in order: build the JSON, write a timestamp-named
 * file, wrap it in a FileProvider content URI, then launch ACTION_SEND. Any exception stops the
 * chain and is shown as a long toast instead of being rethrown.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import `fun`.obdano.hanako.timetable.data.BackupExporter
import `fun`.obdano.hanako.timetable.data.Semester
import `fun`.obdano.hanako.timetable.data.TimetableData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 导出课表操作
 * 导出课表为JSON文件并分享
 */
internal class ExportTimetableAction(
    private val context: Context,
    private val timetableData: TimetableData,
    private val currentSemester: Semester?
) {
    operator fun invoke() {
        try {
            // 准备备份数据
            val courses = timetableData.courses
            val backupJson = BackupExporter.createBackupJson(
                context,
                timetableData,
                courses,
                currentSemester?.name
            )
            
            // 创建临时文件
            val fileName = "timetable_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.json"
            // The name has only second precision, so two exports in the same second share one file
            // name, and writeText replaces that file's contents.
            val file = File(context.cacheDir, fileName)
            file.writeText(backupJson)
            
            // 使用FileProvider分享文件
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant the receiving app cannot open the content URI in the stream
                // extra.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            context.startActivity(Intent.createChooser(shareIntent, "导出课表"))
        } catch (e: Exception) {
            Toast.makeText(context, "导出失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
