/*
 * Renders the About screen's update section as one grouped block with a tappable update-check row
 * and a read-only version row. All state lives in MutableState holders owned by the caller. A tap
 * launches a coroutine in the given scope that raises isCheckingUpdate, sends the current build
 * number to api.checkUpdate, stores the response in updateInfo, and then either opens the update
 * dialog or shows a toast. The flag is then cleared. While the flag is set, the row shows a
 * spinner instead of its chevron.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import `fun`.obdano.hanako.network.AnnouncementApi
import `fun`.obdano.hanako.network.VersionCheckData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AboutScreenUpdateItem(
    scope: CoroutineScope,
    api: AnnouncementApi,
    context: Context,
    appVersion: MutableState<String>,
    isCheckingUpdate: MutableState<Boolean>,
    appVersionCode: MutableIntState,
    updateInfo: MutableState<VersionCheckData?>,
    showUpdateDialog: MutableState<Boolean>,
) {
    IOSSectionGroup {
        IOSSettingsItemWithDivider(
            title = "检查更新",
            value = "当前版本 ${appVersion.value}",
            icon = Icons.Default.SystemUpdate,
            iconTint = Color(0xFF34C759),
            showChevron = !isCheckingUpdate.value,
            isLast = false,
            trailingContent = if (isCheckingUpdate.value) {
                {
                    // Takes the chevron's place while a check runs, so the row signals that it is
                    // busy.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            } else {
                null
            },
            onClick = remember(scope, api, context) {
                {
                    // Ignore taps while a check is already running
                    if (!isCheckingUpdate.value) {
                        // The remembered lambda reads each state holder's value at tap time, so
                        // only scope, api and context need to be remember keys.
                        scope.launch {
                            // Set before the request so the spinner appears and the guard above
                            // rejects repeat taps.
                            isCheckingUpdate.value = true
                            try {
                                // Failures reported through the returned result go to onFailure
                                // with their message; the catch below handles exceptions thrown by
                                // the call itself, with a message-less toast.
                                api.checkUpdate(appVersionCode.intValue)
                                    .onSuccess { data ->
                                        updateInfo.value = data
                                        // updateInfo is stored even when no update exists, so the
                                        // caller always holds the latest response.
                                        if (data.has_update) {
                                            showUpdateDialog.value = true
                                        } else {
                                            Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                    .onFailure {
                                        Toast.makeText(context, "检查更新失败: ${it.message}", Toast.LENGTH_SHORT).show()
                                    }
                            } catch (e: Exception) {
                                Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show()
                            } finally {
                                // Runs after success, failure, exception or cancellation, so the
                                // row cannot remain in the spinner state.
                                isCheckingUpdate.value = false
                            }
                        }
                    }
                }
            }
        )

        // Version name 1.2.0 with code 42 displays as "1.2.0 (Build 42)".
        IOSInfoItem(
            label = "版本",
            value = "${appVersion.value} (Build ${appVersionCode.intValue})",
            isLast = true,
        )
    }
}
