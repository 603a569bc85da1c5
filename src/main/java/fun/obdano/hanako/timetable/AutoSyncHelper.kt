/*
 * Uploads the course list as a timestamped JSON backup when the "auto_sync" preference is on and a
 * non-empty token is given. A call checks the preference, the in-progress flag and the token, then
 * sets the flag and launches an IO coroutine. That coroutine reads one timetable value, serializes
 * its courses, uploads them and logs the result. The flag is cleared in finally, so a failed or
 * throwing upload does not block later calls.
 */
package `fun`.obdano.hanako.timetable

import android.content.Context
import android.util.Log
import `fun`.obdano.hanako.network.TimetableApi
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 自动备份辅助工具
 */
object AutoSyncHelper {

    private const val TAG = "AutoSyncHelper"
    // Made per upload, so it reads NetworkClientProvider.baseUrl as it is now, not as it was at first use.
    private val api get() = TimetableApi()
    /**
     * encodeDefaults writes course fields even when they equal their defaults, so every field
     * appears in the uploaded JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // 防止重复同步
    private var isSyncing = false

    /**
     * 检查自动同步是否启用
     */
    fun isAutoSyncEnabled(context: Context): Boolean {
        // A missing key reads as false, so auto sync stays off until it is switched on.
        val prefs = context.getSharedPreferences("cloud_sync", Context.MODE_PRIVATE)
        return prefs.getBoolean("auto_sync", false)
    }

    /**
     * 触发自动上传
     * @param context 应用上下文
     * @param timetableStore 课表存储
     * @param token 授权令牌
     */
    fun triggerAutoUpload(context: Context, timetableStore: TimetableStore, token: String) {
        val enabled = isAutoSyncEnabled(context)
        // Only whether the token is empty is logged, never its value.
        Log.d(TAG, "triggerAutoUpload: enabled=$enabled, token=${if (token.isEmpty()) "<empty>" else "<redacted>"}, isSyncing=$isSyncing")

        // Each check returns before the flag is set, so a rejected call changes no state.
        if (!enabled) return
        if (isSyncing) return
        if (token.isEmpty()) return

        // Set before launch, so a call arriving before the coroutine starts is already turned
        // away.
        isSyncing = true

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 获取最新数据
                val latestData = timetableStore.timetableData.first()
                val jsonString = json.encodeToString(ListSerializer(Course.serializer()), latestData.courses)
                val fileName = "auto_backup_${System.currentTimeMillis()}.json"

                // 上传到云端
                val result = api.uploadBackup(
                    token = token,
                    name = fileName,
                    data = jsonString,
                    size = jsonString.length
                )

                // Exceptions thrown during the upload skip these logs and reach the catch below.
                if (result.isSuccess) {
                    Log.d(TAG, "自动同步成功: ${latestData.courses.size}门课程")
                }
                result.onFailure { error ->
                    Log.e(TAG, "自动同步失败: ${error.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "自动同步异常: ${e.message}")
            } finally {
                isSyncing = false
            }
        }
    }
}
