/*
 * Compares the installed version code against the announcement service and reports the result as a
 * toast, showing the same failure message for a failed result and for a thrown exception.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast

import `fun`.obdano.hanako.network.AnnouncementApi

// Toast方式显示更新信息
suspend fun checkForUpdate(context: Context) {
    try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // toInt keeps only the low 32 bits of longVersionCode, which is the legacy versionCode
        // part.
        val versionCode = packageInfo.longVersionCode.toInt()
        val api = AnnouncementApi()
        val result = api.checkUpdate(versionCode)
        result.onSuccess { data ->
            if (data.has_update) {
                Toast.makeText(context, "发现新版本: ${data.version_name}", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            }
        }
        result.onFailure {
            Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show()
    }
}
