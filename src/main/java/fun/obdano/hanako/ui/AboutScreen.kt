/*
 * Builds the About screen as one scrolling list: an app header, a legal agreements group, an
 * optional contact-and-community group and an update-check row, plus two dialogs layered above it.
 * AboutScreen keeps all screen state in remembered Compose state holders and starts a single load
 * into them on first composition. It passes those same holders to the item composables, so a write
 * from any of them recomposes the list. A dialog appears whenever its driving state is set:
 * selectedAgreement for AgreementDetailDialog, and updateInfo together with showUpdateDialog for
 * UpdateDialog. Each dismiss callback resets that state, which hides the dialog again.
 */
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

/**
 * Takes onBack but never reads it; the screen is driven entirely by the local state declared
 * below.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keeping the API client in remember means every recomposition and the update item reuse one
    // instance instead of building a new client each frame.
    val api = remember { AnnouncementApi() }

    val agreements = remember { mutableStateOf<Map<String, AgreementItem>>(emptyMap()) }
    val isLoading = remember { mutableStateOf(true) }
    var selectedAgreement by remember { mutableStateOf<AgreementItem?>(null) }
    // These literal values are placeholders that stay on screen until loadAboutScreenData
    // overwrites the holders, and they remain if the load never writes them.
    val appName = remember { mutableStateOf("YPro AI") }
    val appSlogan = remember { mutableStateOf("智能助手") }
    val appIcon = remember { mutableStateOf("") }
    val appVersion = remember { mutableStateOf("1.0.0") }
    val appVersionCode = remember { mutableIntStateOf(0) }
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val updateInfo = remember { mutableStateOf<VersionCheckData?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }
    val aboutItems = remember { mutableStateOf<List<AboutItem>>(emptyList()) }

    // The Unit key makes the load run once when the screen enters composition; recompositions do
    // not restart it, and leaving the screen cancels it.
    LaunchedEffect(Unit) {
        loadAboutScreenData(context, api, appVersionCode, appVersion, agreements, appName, appSlogan, appIcon, aboutItems, isLoading)
    }

    // selectedAgreement is a delegated property, so Kotlin cannot smart-cast it after the null
    // check, which is why the non-null assertion is needed.
    if (selectedAgreement != null) {
        AgreementDetailDialog(
            agreement = selectedAgreement!!,
            onDismiss = { selectedAgreement = null }
        )
    }

    // Both conditions must hold, because showUpdateDialog alone cannot render anything without the
    // version data the dialog reads.
    if (showUpdateDialog.value && updateInfo.value != null) {
        // onDownload hands the URL to any app that handles ACTION_VIEW, such as a browser, and
        // then hides the dialog in the same step.
        UpdateDialog(
            updateInfo = updateInfo.value!!,
            onDismiss = { showUpdateDialog.value = false },
            onDownload = { url ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                showUpdateDialog.value = false
            }
        )
    }

    // The 80dp bottom padding keeps the last row clear of anything overlaid on the bottom of the
    // screen.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // The stable string keys let the lazy list keep each row's identity when the links section
        // is inserted or removed.
        item(key = "app_header") { AboutHeaderItem(appIcon, appName, appSlogan).invoke(this) }

        item(key = "header_legal") {
            SectionHeader(title = "法律信息")
        }
        item(key = "group_legal") {
            LegalGroup(
                isLoading = isLoading.value,
                agreements = agreements.value,
                context = context,
                aboutItems = aboutItems.value,
                selectedAgreement = selectedAgreement,
                onSelectAgreement = { selectedAgreement = it }
            )
        }

        // The links header and group are added only after aboutItems becomes non-empty, so an
        // empty or failed load leaves out the whole section rather than an empty heading.
        if (aboutItems.value.isNotEmpty()) {
            item(key = "header_links") {
                SectionHeader(title = "联系与社区")
            }
            item(key = "group_links") {
                LinksGroup(
                    aboutItems = aboutItems.value,
                    context = context
                )
            }
        }

        item(key = "header_about") {
            SectionHeader(title = "关于应用")
        }
        item(key = "group_about") {
            AboutScreenUpdateItem(scope, api, context, appVersion, isCheckingUpdate, appVersionCode, updateInfo, showUpdateDialog)
        }
    }
}


/**
 * When force_update is true, tapping outside or pressing back does nothing and no dismiss button
 * is built, so download is the only action available; when it is false, both routes call
 * onDismiss.
 */
@Composable
private fun UpdateDialog(
    updateInfo: VersionCheckData,
    onDismiss: () -> Unit,
    onDownload: (String) -> Unit
) {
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
                // A blank update_content skips the body text but keeps the 8dp spacer below the
                // title.
                if (updateInfo.update_content.isNotBlank()) {
                    Text(
                        text = updateInfo.update_content,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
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
    // The text slot renders the agreement's HTML when it has content and falls back to a plain
    // message otherwise; the close button and outside taps both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(agreement.title)
        },
        text = {
            if (!agreement.content.isNullOrBlank()) {
                // The factory runs only when the view is first created, and no update lambda is
                // given, so later changes to agreement.content while the dialog is open are not
                // reloaded.
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // Setting a plain WebViewClient keeps link navigation inside this
                            // WebView rather than handing it to another app.
                            webViewClient = WebViewClient()
                            settings.javaScriptEnabled = false
                            // Color value 0 is fully transparent, so the dialog's own surface
                            // shows through the page.
                            setBackgroundColor(0)
                            // The agreement content goes into the body exactly as received, and
                            // the inline styles set its font, line height and heading sizes; the
                            // null base URL means relative links have no origin to resolve
                            // against.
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
                // Shown when the content is null, empty or only whitespace.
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
