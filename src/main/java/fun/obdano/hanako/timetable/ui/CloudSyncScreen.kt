/*
 * Builds the cloud sync page: a back row, then account, sync and auto-sync cards in a grey
 * scrolling column, plus a login/register dialog. The screen owns the login, email, dialog,
 * syncing and last-sync state. It passes the same MutableState objects down, so a write made in
 * one card or in the dialog recomposes the others. The dialog's success callback flips the login
 * state and stores the email, and handleLoginResult decides when that callback fires. The
 * auto-sync switch keeps its own value in SharedPreferences.
 */
package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import compose.icons.FeatherIcons
import compose.icons.feathericons.ArrowLeft
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.AuthApi
import `fun`.obdano.hanako.network.TimetableApi
import `fun`.obdano.hanako.timetable.data.TimetableData
import `fun`.obdano.hanako.timetable.data.TimetableStore
import kotlinx.coroutines.launch

// ── 云端同步页 ──────────────────────────────────────────────

/** 云端同步：账户（登录/注册/退出）、上传与下载备份、自动同步开关。 */
@Composable
fun CloudSyncScreen(
    onBack: () -> Unit,
    authRepository: AuthRepository?,
    timetableStore: TimetableStore,
    timetableData: TimetableData,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A repository passed in is used as is; only when it is null is
    // AuthRepository.getInstance(context) called, and remember keeps that lookup to the first
    // composition.
    val auth = authRepository ?: remember { AuthRepository.getInstance(context) }
    // Logged-in means a non-empty stored token at first composition; remember has no keys, so
    // after that only the dialog callback below changes this value.
    val isLoggedIn = remember { mutableStateOf(!auth.getToken().isNullOrEmpty()) }
    // Starts from the repository's current user's email, or an empty string when there is no user.
    val userEmail = remember { mutableStateOf(auth.currentUser.value?.email ?: "") }
    val showLoginDialog = remember { mutableStateOf(false) }
    // This screen never reads isSyncing or lastSyncTime itself; it creates them and hands them to
    // CloudSyncCardContent together with the scope, API and store.
    val isSyncing = remember { mutableStateOf(false) }
    val lastSyncTime = remember { mutableStateOf<String?>(null) }
    // Remembered so that one API object serves every recomposition.
    val timetableApi = remember { TimetableApi() }
    val cardColors = CardDefaults.cardColors(containerColor = Color.White)
    Column(Modifier.fillMaxSize().statusBarsPadding().background(Color(0xFFF5F5F7)).verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(FeatherIcons.ArrowLeft, contentDescription = "返回") }
            Text("云端同步", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // Shared by all three cards so they line up with the same margins.
        val cardModifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        Card(cardModifier, shape = RoundedCornerShape(16.dp), colors = cardColors) {
            AccountCardContent(auth, isLoggedIn, userEmail, showLoginDialog)
        }
        // Called once per composition; its result is then run inside the second card through
        // with(operations) { invoke() }, so that body executes in the card's content scope.
        val operations = CloudSyncCardContent(
            scope, auth, timetableData, timetableApi, context, isLoggedIn, isSyncing, lastSyncTime, showLoginDialog, timetableStore
        )
        Card(cardModifier, shape = RoundedCornerShape(16.dp), colors = cardColors) { with(operations) { invoke() } }
        Card(cardModifier, shape = RoundedCornerShape(16.dp), colors = cardColors) { AutoSyncCardContent(context) }
    }
    // The dialog is placed outside the scrolling Column, so it is not part of the card layout;
    // showLoginDialog is also passed to both the account and the sync card.
    if (showLoginDialog.value) {
        LoginDialog(auth, onDismiss = { showLoginDialog.value = false }) { email ->
            isLoggedIn.value = true
            userEmail.value = email
            showLoginDialog.value = false
        }
    }
}

/** 登录 / 注册弹窗；成功后保存登录状态并回传邮箱，失败时显示服务器或网络错误。 */
@Composable
private fun LoginDialog(authRepository: AuthRepository?, onDismiss: () -> Unit, onLoginSuccess: (String) -> Unit) {
    // This scope is tied to the dialog's composition, so dismissing the dialog mid-request cancels
    // the launched call and handleLoginResult never runs for it.
    val scope = rememberCoroutineScope()
    val api = remember { AuthApi() }
    // One dialog serves both modes; the title, the button texts, the code row and which API call
    // is made all depend on this flag.
    val isRegister = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isRegister.value) "注册" else "登录") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Trimmed on every keystroke, so leading or trailing spaces can never enter the
                // email.
                OutlinedTextField(email.value, { email.value = it.trim() }, label = { Text("邮箱") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                OutlinedTextField(password.value, { password.value = it }, label = { Text("密码") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                if (isRegister.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(code.value, { code.value = it.trim() }, Modifier.weight(1f), label = { Text("验证码") }, singleLine = true)
                        TextButton(onClick = {
                            scope.launch {
                                // A reply with code 0 shows a confirmation, any other code shows
                                // the server's message, and a failed call shows the network error;
                                // all three go through errorMessage and so appear in the error
                                // colour.
                                api.sendVerificationCode(email.value).fold(
                                    { errorMessage.value = if (it.code == 0) "验证码已发送" else it.message },
                                    { errorMessage.value = "网络错误: ${it.message}" })
                            }
                        }) { Text("发送") }
                    }
                }
                if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                // Switching mode clears the message but keeps the typed email, password and code.
                TextButton(onClick = { isRegister.value = !isRegister.value; errorMessage.value = "" }) {
                    Text(if (isRegister.value) "已有账号？去登录" else "没有账号？去注册")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (email.value.isBlank() || password.value.isBlank()) {
                        // isBlank also rejects whitespace-only input; the early return happens
                        // before isLoading is set, so the button stays enabled.
                        errorMessage.value = "请输入邮箱和密码"
                        return@TextButton
                    }
                    isLoading.value = true
                    errorMessage.value = ""
                    scope.launch {
                        // In register mode the code is sent as typed, even if it is empty.
                        val result = if (isRegister.value) api.register(email.value, password.value, null, code.value)
                            else api.login(email.value, password.value)
                        // handleLoginResult clears isLoading first, whatever the outcome, which
                        // re-enables the button.
                        handleLoginResult(result, isLoading, authRepository, onLoginSuccess, errorMessage)
                    }
                },
                enabled = !isLoading.value
            ) {
                // While loading, the button is disabled and shows a small spinner, so a second
                // submit cannot start until the first result is handled.
                if (isLoading.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text(if (isRegister.value) "注册" else "登录")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

// ── 自动同步 ──────────────────────────────────────────────

@Composable
internal fun ColumnScope.AutoSyncCardContent(context: Context) {
    // Declared on ColumnScope, so it can only be called inside a column scope such as the card
    // body; the receiver itself is not used.
    Column(
        modifier            = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("自动同步",
            style      = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Medium,
            color      = Color(0xFF8E8E93)
        )

        // The private "cloud_sync" preferences are read here only for the "auto_sync" flag, which
        // is false when it has never been set.
        val prefs      = remember { context.getSharedPreferences("cloud_sync", Context.MODE_PRIVATE) }
        // The stored flag is read once into state; after that the switch drives both the state and
        // the stored value.
        val autoSyncEnabled = remember { mutableStateOf(prefs.getBoolean("auto_sync", false)) }

        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            Column(
                horizontalAlignment = Alignment.Start
            ) {
                Text("开启自动同步", fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge)
                Text("修改课表后自动上传到云端",
                    style = MaterialTheme.typography.bodySmall, color = Color(0xFF8E8E93))
            }
            Switch(
                checked         = autoSyncEnabled.value,
                onCheckedChange = {
                    autoSyncEnabled.value = it
                    prefs.edit().putBoolean("auto_sync", it).apply()
                }
            )
        }
    }
}
