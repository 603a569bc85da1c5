package `fun`.obdano.hanako.debug

import android.util.Log
import `fun`.obdano.hanako.utils.SensitiveDataMasker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 应用内调试日志：写入 Logcat，并保留最近 MAX_ENTRIES 条（敏感信息已脱敏）供调试日志页显示。
 */
object AppDebugLogStore {
    private const val MAX_ENTRIES = 500

    private val _logs = MutableStateFlow<List<AppDebugLogEntry>>(emptyList())
    val logs: StateFlow<List<AppDebugLogEntry>> = _logs.asStateFlow()

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        add("I", tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
        add("D", tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        add("E", tag, throwable?.let { "$message\n${it.stackTraceToString()}" } ?: message)
    }

    fun clear() {
        _logs.value = emptyList()
    }

    private fun add(level: String, tag: String, message: String) {
        val entry = AppDebugLogEntry(System.currentTimeMillis(), level, tag, SensitiveDataMasker.mask(message))
        _logs.update { (it + entry).takeLast(MAX_ENTRIES) }
    }
}
