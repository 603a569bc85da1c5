/*
 * Shows one card with a description row, the build's version name and an update-check row; only
 * the last row is given a click action.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.BuildConfig
import kotlinx.coroutines.launch

/**
 * 课表“关于”页面: the app version and a manual update check.
 */
@Composable
fun TimetableAboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    SettingsPage(title = "关于", onBack = onBack) {
        MiuixCard(PaddingValues(top = 16.dp)) {
            SettingRow("Hanako 课表", "课表、导入、小部件与云端同步", null, "")
            RowDivider()
            SettingRow("版本", null, null, BuildConfig.VERSION_NAME)
            RowDivider()
            // checkForUpdate runs in the screen's remembered scope, so it is cancelled if the
            // screen leaves composition before it finishes.
            SettingRow("检查更新", null, { scope.launch { checkForUpdate(context) } }, "")
        }
    }
}
