/*
 * In-app browser for a school's academic site that hands the timetable page to an AI parser. The
 * import button sets isImporting and runs JavaScript that passes the page's outerHTML to
 * HtmlBridge. The bridge launches parseImportedHtml on the main thread, giving it the state
 * holders it reports into. A non-empty pendingImportCourses opens a dialog where the user either
 * creates a new timetable or overwrites the current one through TimetableStore, after which the
 * screen closes. A separate dialog shows failures from failMessage.
 */
package `fun`.obdano.hanako.timetable.ui

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import compose.icons.FeatherIcons
import compose.icons.feathericons.ArrowLeft
import `fun`.obdano.hanako.shared.model.CourseEntry
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.ui.importTimetable
import `fun`.obdano.hanako.ui.replaceCurrentTimetable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 页面 HTML 经此 JS 接口（名为 HanakoBridge）交回；导入按钮让页面调用它。 */
class HtmlBridge(private val onHtml: (String) -> Unit) {
    @JavascriptInterface
    fun onHtml(html: String) = onHtml.invoke(html)
}

/**
 * 教务系统内置浏览器：打开学校网址，登录并进入课表页后点「导入课表」，页面 HTML 交给 AI 解析，
 * 解析结果可新建课表导入或覆盖当前课表。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun BrowserScreen(
    url: String,
    name: String,
    onBack: () -> Unit,
    saveCourses: (List<CourseEntry>, String) -> Unit,
    saveCoursesNamed: (List<CourseEntry>, String) -> Unit,
    onParseCourses: (suspend (String) -> Pair<List<Course>, String?>)?,
    providerName: String,
    trustAllHttps: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { TimetableStore(context.applicationContext) }
    val startUrl = remember(url) { if (url.contains("://")) url else "http://$url" }
    // Holds the WebView made in the AndroidView factory, so the back button and the import button
    // can reach it; it is null until the factory has run.
    val webView = remember { mutableStateOf<WebView?>(null) }
    val pageTitle = remember { mutableStateOf(name) }
    val isImporting = remember { mutableStateOf(false) }
    val importProgress = remember { mutableStateOf(0f) }
    val importedCount = remember { mutableIntStateOf(0) }
    val pendingImportCourses = remember { mutableStateOf<List<Course>>(emptyList()) }
    val pendingSemesterName = remember { mutableStateOf<String?>(null) }
    val failMessage = remember { mutableStateOf("") }
    val showFailDialog = remember { mutableStateOf(false) }
    // Remembered once, so the instance given to addJavascriptInterface stays the same. It
    // therefore keeps the onParseCourses lambda from the first composition.
    val bridge = remember {
        HtmlBridge { html ->
            val parse = onParseCourses ?: return@HtmlBridge
            // The bridge call arrives off the main thread, so parsing is started on Main, where
            // Compose state is written.
            scope.launch(Dispatchers.Main) {
                parseImportedHtml(parse, html, importedCount, pendingImportCourses, pendingSemesterName, pageTitle,
                    failMessage, showFailDialog, isImporting)
            }
        }
    }
    // Restarts whenever isImporting changes. Progress is reset to 0, then every 300 ms it moves 8%
    // of the remaining gap toward 95, e.g. 0 → 7.6 → 14.59. Because it never reaches 95, the loop
    // only ends when importing turns false.
    LaunchedEffect(isImporting.value) {
        importProgress.value = 0f
        while (isImporting.value && importProgress.value < 95f) {
            delay(300)
            importProgress.value += (95f - importProgress.value) * 0.08f
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().background(Color.White)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back first steps through the WebView's history, and leaves the screen only when
            // there is none or no WebView exists. goBack returns Unit, so onBack runs only when
            // takeIf yields null.
            IconButton(onClick = { webView.value?.takeIf { it.canGoBack() }?.goBack() ?: onBack() }) {
                Icon(FeatherIcons.ArrowLeft, contentDescription = "返回")
            }
            Column(Modifier.weight(1f)) {
                Text(pageTitle.value, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (onParseCourses != null) "AI：$providerName" else "未配置 AI 模型", fontSize = 11.sp, color = Color(0xFF8E8E93))
            }
            Button(
                onClick = {
                    if (onParseCourses == null) {
                        Toast.makeText(context, "请先在设置中启用一个 AI 模型", Toast.LENGTH_LONG).show()
                    } else {
                        // The flag is set before the script runs, and the button is disabled while
                        // it is true, so one import cannot be started twice. The HTML comes back
                        // through the bridge, not through the evaluateJavascript result.
                        isImporting.value = true
                        webView.value?.evaluateJavascript("HanakoBridge.onHtml(document.documentElement.outerHTML)", null)
                    }
                },
                enabled = !isImporting.value,
                modifier = Modifier.padding(end = 8.dp)
            ) { Text("导入课表") }
        }
        Box(Modifier.weight(1f)) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript must be on both for the school pages and for the import
                        // script. The interface name must match the one used in
                        // evaluateJavascript.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        addJavascriptInterface(bridge, "HanakoBridge")
                        webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView, url: String?) {
                                // A blank page title keeps the previous title, starting with name.
                                view.title?.takeIf { it.isNotBlank() }?.let { pageTitle.value = it }
                            }
                        }
                        // The factory runs once, so the start page loads only at creation; a later
                        // change of url does not reload it.
                        loadUrl(startUrl)
                        webView.value = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // While importing, a white progress panel covers the WebView.
            if (isImporting.value) {
                Column(Modifier.fillMaxSize().background(Color.White)) { ImportProgressContent(importProgress) }
            }
        }
    }

    val pending = pendingImportCourses.value
    // A non-empty pending list means a parse result is waiting, and that alone keeps the choice
    // dialog on screen.
    if (pending.isNotEmpty()) {
        val semesterName = pendingSemesterName.value.orEmpty()
        // pending is cleared first so the dialog closes at once. The toast count uses the captured
        // list, not the cleared state. replace = true overwrites the current timetable; false
        // creates a new one named from semesterName and name.
        val finish = { replace: Boolean ->
            pendingImportCourses.value = emptyList()
            scope.launch {
                if (replace) replaceCurrentTimetable(store, pending, semesterName)
                else importTimetable(semesterName, name, store, pending)
                Toast.makeText(context, "已导入${pending.size}门课程", Toast.LENGTH_SHORT).show()
                onBack()
            }
            Unit
        }
        // The confirm button creates a new timetable and the dismiss button overwrites the current
        // one. Tapping outside the dialog discards the parsed courses.
        AlertDialog(
            onDismissRequest = { pendingImportCourses.value = emptyList() },
            title = { Text("解析完成") },
            text = { Text("共解析到 ${importedCount.intValue} 门课程" + (if (semesterName.isNotBlank()) "（$semesterName）" else "") + "，请选择导入方式") },
            confirmButton = { TextButton(onClick = { finish(false) }) { Text("新建课表") } },
            dismissButton = { TextButton(onClick = { finish(true) }) { Text("覆盖当前课表") } }
        )
    }
    if (showFailDialog.value) {
        AlertDialog(
            onDismissRequest = { showFailDialog.value = false },
            title = { Text("导入失败") },
            text = { Text(failMessage.value) },
            confirmButton = { TextButton(onClick = { showFailDialog.value = false }) { Text("确定") } }
        )
    }
}
