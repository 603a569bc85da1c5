/*
 * Draws the cloud-sync part of the timetable settings: an account row that signs the user in or
 * out, and upload and download rows that start background transfers. All of it reads and writes
 * MutableState objects that the caller owns, so a change made here, such as logging out or
 * starting a sync, recomposes every composable that reads the same state. The two sync buttons
 * share one isSyncing flag. That flag is set before a coroutine is launched in the caller's scope,
 * and while it is true both buttons stay disabled. When the user is not logged in, each button
 * only sets showLoginDialog, so the login dialog itself is shown elsewhere.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import compose.icons.FeatherIcons
import compose.icons.feathericons.User

import `fun`.obdano.hanako.data.AuthRepository
import android.content.Context
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.clip
import compose.icons.feathericons.DownloadCloud
import compose.icons.feathericons.UploadCloud
import `fun`.obdano.hanako.network.TimetableApi
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 云同步卡片内容：用户信息、登录状态、登录/登出按钮
@Composable
internal fun ColumnScope.AccountCardContent(
    authRepository: AuthRepository?,
    isLoggedIn: MutableState<Boolean>,
    userEmail: MutableState<String>,
    showLoginDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 账户状态行
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                modifier = Modifier.size(24.dp),
                imageVector = FeatherIcons.User,
                contentDescription = null,
                tint = Color(0xFFFF3B30)
            )
            Spacer(Modifier.width(12.dp))
            // The weight takes all the width left over after the icon and spacer, which pushes the
            // button to the end of the row however long the email is.
            Column(modifier = Modifier.weight(1f)) {
                // The email is shown only while isLoggedIn is true, so the empty string that
                // logout leaves in userEmail never appears.
                Text(
                    if (isLoggedIn.value) userEmail.value else "未登录",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    if (isLoggedIn.value) "账号已关联，可同步课表数据" else "登录账号以启用云端同步",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF8E8E93)
                )
            }
            // One button does two jobs: it logs out when the user is signed in and asks for the
            // login dialog when they are not.
            Button(
                onClick = {
                    if (isLoggedIn.value) {
                        // With a null repository the safe call skips clearing the stored auth, but
                        // the lines below still reset the on-screen state to logged out.
                        authRepository?.clearAuth()
                        isLoggedIn.value = false
                        userEmail.value = ""
                    } else {
                        // This only raises the flag; whatever the caller shows for it must set
                        // isLoggedIn and userEmail once login succeeds.
                        showLoginDialog.value = true
                    }
                },
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF007AFF)
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text(
                    if (isLoggedIn.value) "退出登录" else "登录",
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Holds the services and shared state that the sync rows need, so the composable below needs no
 * parameters and the launched coroutines keep the same references.
 */
class CloudSyncCardContent(
    private val scope: CoroutineScope,
    private val authRepository: AuthRepository,
    private val timetableData: TimetableData,
    private val timetableApi: TimetableApi,
    private val context: Context,
    private val isLoggedIn: MutableState<Boolean>,
    private val isSyncing: MutableState<Boolean>,
    private val lastSyncTime: MutableState<String?>,
    private val showLoginDialog: MutableState<Boolean>,
    private val timetableStore: TimetableStore,
) {
    /**
     * Because this is a member extension, it can only be called where both this object and a
     * ColumnScope are receivers, for example with(card) { invoke() } inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // ==================== 云端同步 ====================
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                "同步操作",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF8E8E93)
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    FeatherIcons.UploadCloud,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF34C759)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "上传到云端",
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        "将当前课表数据备份到云端",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF8E8E93)
                    )
                }
                TextButton(
                    onClick = {
                        if (isLoggedIn.value) {
                            // The flag is set synchronously before the launch, so the button is
                            // disabled on the next recomposition. Without this, a second tap made
                            // before the coroutine runs could start a second upload.
                            isSyncing.value = true
                            // The coroutine runs in the caller's scope, so it lives only as long
                            // as that scope.
                            scope.launch {
                                uploadBackup(
                                    authRepository,
                                    timetableData,
                                    timetableApi,
                                    isSyncing,
                                    context,
                                    lastSyncTime
                                )
                            }
                        } else {
                            // When the user is logged out, tapping does not start a sync and only
                            // opens the login prompt.
                            showLoginDialog.value = true
                        }
                    },
                    enabled = !isSyncing.value
                ) {
                    UploadButtonContent(isSyncing)
                }
            }

            HorizontalDivider(color = Color(0xFFE5E5EA))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    FeatherIcons.DownloadCloud,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF007AFF)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "从云端下载",
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        "从云端恢复课表数据到本地",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF8E8E93)
                    )
                }
                TextButton(
                    onClick = {
                        if (isLoggedIn.value) {
                            // The flag goes up before the download is launched, for the same
                            // reason as the upload: it blocks a second tap before the coroutine
                            // starts.
                            isSyncing.value = true
                            scope.launch {
                                // The downloaded data goes to timetableStore, while the upload
                                // reads from timetableData.
                                syncCloudTimetable(
                                    authRepository,
                                    timetableApi,
                                    isSyncing,
                                    context,
                                    timetableStore,
                                    lastSyncTime
                                )
                            }
                        } else {
                            showLoginDialog.value = true
                        }
                    },
                    enabled = !isSyncing.value
                ) {
                    DownloadButtonContent(isSyncing)
                }
            }

            // While lastSyncTime is null, the divider and the footer are left out, so a card that
            // has never synced ends at the download row.
            if (lastSyncTime.value != null) {
                HorizontalDivider(color = Color(0xFFE5E5EA))
                Text(
                    "上次同步：${lastSyncTime.value}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF8E8E93)
                )
            }
        }
    }
}
