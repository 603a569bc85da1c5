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

// 云同步卡片内容：用户信息、登录状态、登录/登出按钮
@Composable
internal fun ColumnScope.CloudSyncCardContent(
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
            // Decorative; the texts beside it carry the login state.
            Icon(
                modifier = Modifier.size(24.dp),
                imageVector = FeatherIcons.User,
                contentDescription = null,
                tint = Color(0xFFFF3B30)
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) takes all leftover width, keeping the button pinned at the row's end
            // regardless of email length.
            Column(modifier = Modifier.weight(1f)) {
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
            Button(
                onClick = {
                    if (isLoggedIn.value) {
                        // With a null repository, stored auth is left untouched, but the local
                        // state below is still reset, so the card shows logged out anyway.
                        authRepository?.clearAuth()
                        isLoggedIn.value = false
                        // The email is cleared so a stale address can't reappear; it is only
                        // displayed while isLoggedIn is true.
                        userEmail.value = ""
                    } else {
                        // This only sets the shared flag; no login happens here.
                        showLoginDialog.value = true
                    }
                },
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF007AFF)
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // The label follows the same flag as onClick, so it always names the action a tap
                // performs.
                Text(
                    if (isLoggedIn.value) "退出登录" else "登录",
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
