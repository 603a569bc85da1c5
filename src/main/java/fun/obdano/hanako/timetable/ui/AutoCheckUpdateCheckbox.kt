/*
 * Renders a checkbox that flips the auto-update flag and saves it to private shared preferences,
 * and when it is switched on, it also starts one update check right away.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AutoCheckUpdateCheckbox(
    context: Context,
    scope: CoroutineScope,
    autoCheckUpdate: MutableState<Boolean>
) {
    Checkbox(
        checked = autoCheckUpdate.value,
        onCheckedChange = {
            autoCheckUpdate.value = it
            // 保存到SharedPreferences
            val prefs = context.getSharedPreferences("global_settings", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("auto_check_update", it).apply()

            // 只有在开启自动检测时，才立即检查一次更新
            if (it) {
                // The check runs in the caller's scope because checkForUpdate suspends and the
                // click callback cannot.
                scope.launch {
                    checkForUpdate(context)
                }
            }
        })
}
