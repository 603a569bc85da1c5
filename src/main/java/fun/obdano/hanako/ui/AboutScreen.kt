package `fun`.obdano.hanako.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import `fun`.obdano.hanako.network.AboutItem
import `fun`.obdano.hanako.network.AnnouncementApi
import `fun`.obdano.hanako.network.VersionCheckData
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { AnnouncementApi() }

    var agreements by remember { mutableStateOf<Map<String, AgreementItem>>(emptyMap()) }
    var isLoading by remember { mutableStateOf(true) }
    var selectedAgreement by remember { mutableStateOf<AgreementItem?>(null) }
    // These defaults stay on screen until the about request succeeds, and remain if it fails.
    var appName by remember { mutableStateOf("YPro AI") }
    var appSlogan by remember { mutableStateOf("智能助手") }
    var appIcon by remember { mutableStateOf("") }
    var appVersion by remember { mutableStateOf("1.0.0") }
    // 0 means no version code has been read yet, and it keeps the automatic update check from
    // running.
    var appVersionCode by remember { mutableIntStateOf(0) }
    var isCheckingUpdate by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<VersionCheckData?>(null) }
    var showUpdateDialog by remember { mutableStateOf(false) }
    var aboutItems by remember { mutableStateOf<List<AboutItem>>(emptyList()) }

    // Keyed on Unit, so the loading below runs once when the screen enters composition and not
    // again on recomposition.
    LaunchedEffect(Unit) {
        scope.launch {
            try {
                // 读取本地版本信息
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // If the package reports no versionName, the default string is kept.
                appVersion = packageInfo.versionName ?: appVersion
                // versionCode is an Int here; versions above Int range would need longVersionCode.
                @Suppress("DEPRECATION")
                appVersionCode = packageInfo.versionCode

                // 并行加载数据
                val deferredAbout = async {
                    // Each request catches its own exception and yields null, so one failure does
                    // not cancel the sibling requests or the whole launch.
                    try { api.getAboutApp() } catch (e: Exception) {
                        android.util.Log.e("AboutScreen", "加载about数据失败", e)
                        null
                    }
                }
                val deferredAgreement = async {
                    try { api.getAgreement() } catch (e: Exception) {
                        android.util.Log.e("AboutScreen", "加载协议数据失败", e)
                        null
                    }
                }
                // The update check only runs when a positive versionCode was read; with 0 there is
                // no request and deferredVersion stays null.
                val deferredVersion = if (appVersionCode > 0) {
                    async {
                        try { api.checkUpdate(appVersion, appVersionCode, "android") } catch (e: Exception) {
                            android.util.Log.e("AboutScreen", "检查版本失败", e)
                            null
                        }
                    }
                } else null

                // All requests are already running at this point, so awaiting them one after
                // another costs only the slowest one's time.
                deferredAbout.await()?.let { response ->
                    if (response.success) {
                        response.data?.let { data ->
                            appName = data.app_name
                            appSlogan = data.app_slogan
                            appIcon = data.app_icon

                            // 构建关于页面列表
                            val items = mutableListOf<AboutItem>()
                            // Only non-empty fields become rows, always in this order; team and QQ
                            // group rows carry no link, while email gets a mailto: prefix.
                            if (data.team_name.isNotEmpty()) {
                                items.add(AboutItem("开发团队", data.team_name, Icons.Default.Group))
                            }
                            if (data.official_website.isNotEmpty()) {
                                items.add(AboutItem("官方网站", data.official_website, Icons.Default.Language, data.official_website))
                            }
                            if (data.contact_email.isNotEmpty()) {
                                items.add(AboutItem("联系邮箱", data.contact_email, Icons.Default.Email, "mailto:${data.contact_email}"))
                            }
                            if (data.qq_group.isNotEmpty()) {
                                items.add(AboutItem("QQ群", data.qq_group, Icons.Default.Group))
                            }
                            if (data.github_url.isNotEmpty()) {
                                items.add(AboutItem("GitHub", data.github_url, Icons.Default.Code, data.github_url, isGithub = true))
                            }
                            // The list is assigned once, after it is fully built, so the UI never
                            // shows it half-filled.
                            aboutItems = items
                        }
                    }
                }

                deferredAgreement.await()?.let { response ->
                    if (response.success) {
                        // as? only checks that the data is a Map, not its key and value types;
                        // anything else leaves agreements empty.
                        @Suppress("UNCHECKED_CAST")
                        val data = response.data as? Map<String, AgreementItem>
                        if (data != null) {
                            agreements = data
                        }
                    }
                }

                // Only updateInfo is set when an update exists; showUpdateDialog stays false, so
                // the dialog does not pop up on its own.
                deferredVersion?.await()?.let { response ->
                    if (response.success && response.data?.has_update == true) {
                        updateInfo = response.data
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("AboutScreen", "加载数据失败", e)
            } finally {
                // Runs even when loading throws, so the loading state always ends.
                isLoading = false
            }
        }
    }

    // 协议详情对话框
    if (selectedAgreement != null) {
        // Setting selectedAgreement back to null is what closes this dialog.
        AgreementDetailDialog(
            agreement = selectedAgreement!!,
            onDismiss = { selectedAgreement = null }
        )
    }

    // 版本更新对话框
    if (showUpdateDialog && updateInfo != null) {
        // Both the flag and the data are required; the download URL opens through an external
        // ACTION_VIEW intent, and then the dialog closes.
        UpdateDialog(
            updateInfo = updateInfo!!,
            onDismiss = { showUpdateDialog = false },
            onDownload = { url ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                showUpdateDialog = false
            }
        )
    }

    // 使用 LazyColumn 添加内容
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // 1. 应用头部（不在 Section 中，在 header 之前）
        item(key = "app_header") {
            AppHeader(
                appIcon = appIcon,
                appName = appName,
                appSlogan = appSlogan
            )
        }

        // 2. 法律协议 Section（header + items）
        item(key = "header_legal") {
            SectionHeader(title = "法律信息")
        }
        item(key = "group_legal") {
            LegalGroup(
                isLoading = isLoading,
                agreements = agreements,
                context = context,
                aboutItems = aboutItems,
                selectedAgreement = selectedAgreement,
                onSelectAgreement = { selectedAgreement = it }
            )
        }

        // 3. 联系与社区 Section（header + items，仅在有数据时显示）
        if (aboutItems.isNotEmpty()) {
            // The whole section, header included, is skipped when the server gave no contact
            // fields.
            item(key = "header_links") {
                SectionHeader(title = "联系与社区")
            }
            item(key = "group_links") {
                LinksGroup(
                    aboutItems = aboutItems,
                    context = context
                )
            }
        }

        // 4. 关于应用 Section（header + group）
        item(key = "header_about") {
            SectionHeader(title = "关于应用")
        }
        item(key = "group_about") {
            AboutGroup(
                scope = scope,
                api = api,
                context = context,
                appVersion = appVersion,
                isCheckingUpdate = isCheckingUpdate,
                onCheckingUpdateChange = { isCheckingUpdate = it },
                appVersionCode = appVersionCode,
                updateInfo = updateInfo,
                onUpdateInfoChange = { updateInfo = it },
                showUpdateDialog = showUpdateDialog,
                onShowUpdateDialogChange = { showUpdateDialog = it }
            )
        }
    }
}

// ==================== 版本更新对话框 ====================

@Composable
private fun UpdateDialog(
    updateInfo: VersionCheckData,
    onDismiss: () -> Unit,
    onDownload: (String) -> Unit
) {
    // For a forced update, back presses and outside taps are ignored and there is no dismiss
    // button, so the only way out is the download button.
    AlertDialog(
        onDismissRequest = {
            if (!updateInfo.force_update) onDismiss()
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.NewReleases,
                    contentDescription = null,
                    tint = Color(0xFF007AFF)
                )
                Text("发现新版本 ${updateInfo.version_name}")
            }
        },
        text = {
            Column {
                Text(
                    text = updateInfo.update_title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The update title is always shown, but the body only appears when it has visible
                // text.
                if (updateInfo.update_content.isNotBlank()) {
                    Text(
                        text = updateInfo.update_content,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The extra spacer and warning only appear for forced updates, so normal updates
                // have no trailing gap.
                if (updateInfo.force_update) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "此版本为强制更新，必须更新后才能继续使用",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFFF3B30)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onDownload(updateInfo.download_url) }
            ) {
                DownloadButtonLabel()
            }
        },
        dismissButton = if (!updateInfo.force_update) {
            {
                TextButton(onClick = onDismiss) {
                    DismissButtonLabel()
                }
            }
        } else null
    )
}

// ==================== 协议详情对话框 ====================

@Composable
private fun AgreementDetailDialog(
    agreement: AgreementItem,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(agreement.title)
        },
        text = {
            if (!agreement.content.isNullOrBlank()) {
                // The factory runs once, so the page is loaded only when the dialog is first
                // composed; a different agreement is shown by reopening the dialog.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            webViewClient = WebViewClient()
                            // agreement.content is inserted into the page as raw HTML, so any
                            // script in it stays inert.
                            settings.javaScriptEnabled = false
                            // A transparent view and body let the dialog's own surface show
                            // through behind the text.
                            setBackgroundColor(0)
                            loadDataWithBaseURL(null, """
                                <html><head>
                                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                                    <style>
                                        body { font-family: sans-serif; padding: 0; line-height: 1.6; color: #333; background-color: transparent; }
                                        h2 { font-size: 18px; margin-top: 16px; }
                                        h3 { font-size: 16px; margin-top: 12px; }
                                        p { margin: 8px 0; }
                                    </style>
                                </head><body>${agreement.content}</body></html>
                            """.trimIndent(), "text/html", "UTF-8", null)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(400.dp)
                )
            } else {
                // Shown when the content is null, empty or whitespace only.
                Text("暂无内容")
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                CloseButtonLabel()
            }
        }
    )
}
