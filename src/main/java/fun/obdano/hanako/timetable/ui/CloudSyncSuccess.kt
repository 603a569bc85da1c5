/*
 * Ends a successful download by clearing the syncing flag, stamping the current time as the last
 * sync, and toasting the restored course count.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import `fun`.obdano.hanako.timetable.data.Course
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 下载同步成功回调 */
internal fun cloudSyncSuccess(context: Context, courses: List<Course>, isSyncing: MutableState<Boolean>, lastSyncTime: MutableState<String?>) {
    isSyncing.value = false
    // Uses the device's default locale and time zone, with minute precision as year-month-day
    // hour:minute.
    lastSyncTime.value = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
    // The count is the list size, so an empty list reports zero courses.
    Toast.makeText(context, "下载成功，已恢复${courses.size}门课程", Toast.LENGTH_SHORT).show()
}
