/*
 * Builds a JSON backup of the timetable, writes it to a timestamped file in the app cache, and
 * offers it to other apps through a share chooser using a FileProvider content URI. Any exception
 * along the way is caught and shown as a long toast instead of being thrown.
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
 * 导出备份核心函数
 */
fun exportBackup(
    context: Context,
    timetableData: TimetableData,
    currentSemester: Semester?
) {
    try {
        val backupData = BackupExporter.createBackupJson(
            context = context,
            timetableData = timetableData,
            courses = timetableData.courses,
            semesterName = currentSemester?.name
        )
        
        // 创建临时文件
        val fileName = "hanako_backup_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.json"
        // The timestamp goes down to seconds, so two exports within the same second write to the
        // same cache file.
        val tempFile = File(context.cacheDir, fileName)
        tempFile.writeText(backupData)
        
        // 使用 getUriForFile API 获取兼容的content URI
        val fileUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            tempFile
        )
        
        // 分享文件
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, fileUri)
            // Without this flag the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "导出备份"))
    } catch (e: Exception) {
        Toast.makeText(context, "导出失败: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
