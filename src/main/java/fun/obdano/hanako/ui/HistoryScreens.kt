package `fun`.obdano.hanako.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.ProcessingResult
import `fun`.obdano.hanako.debug.AppDebugLogStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun time(millis: Long) = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))

/** The debug log, newest last, with a clear button. */
@Composable
fun DebugLogScreen(onClear: () -> Unit) {
    val logs by AppDebugLogStore.logs.collectAsState()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp)) {
        item(key = "clear") {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("共 ${logs.size} 条", Modifier.weight(1f))
                TextButton(onClick = onClear) { Text("清空日志") }
            }
        }
        if (logs.isEmpty()) item { Text("暂无日志", Modifier.padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(logs) { entry ->
            Text(
                "${time(entry.timestamp)} ${entry.level}/${entry.tag}: ${entry.message}",
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The auto-answer history: open, delete, clear. */
@Composable
fun HistorySubScreen(settings: AppSettings, onClearHistory: () -> Unit, onDeleteItem: (String) -> Unit, onOpenItem: (String) -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(key = "clear") {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("共 ${settings.history.size} 条", Modifier.weight(1f))
                TextButton(onClick = onClearHistory, enabled = settings.history.isNotEmpty()) { Text("清空记录") }
            }
        }
        if (settings.history.isEmpty()) item { Text("暂无记录", Modifier.padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(settings.history, key = { it.id }) { item ->
            IOSSectionGroup {
                Row(Modifier.fillMaxWidth().clickable { onOpenItem(item.id) }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.answer.ifBlank { item.errorMessage ?: item.status.name }, maxLines = 2, style = MaterialTheme.typography.bodyLarge)
                        Text("${time(item.createdAtMillis)} · ${item.model}", style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { onDeleteItem(item.id) }) { Icon(Icons.Default.Delete, contentDescription = "删除") }
                }
            }
        }
    }
}

/** One history record: its answer and the steps of its processing. */
@Composable
fun HistoryDetailScreen(item: ProcessingResult?) {
    if (item == null) {
        Text("记录不存在", Modifier.padding(32.dp))
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp)) {
        item {
            SectionHeader("结果")
            IOSSectionGroup {
                IOSInfoItem("状态", item.status.name)
                IOSInfoItem("时间", time(item.createdAtMillis))
                IOSInfoItem("助手", item.assistantName)
                IOSInfoItem("模型", listOf(item.providerName, item.model).filter { it.isNotBlank() }.joinToString(" / "), isLast = true)
            }
            SectionHeader("回答")
            Text(item.answer.ifBlank { item.errorMessage.orEmpty() }, Modifier.padding(horizontal = 32.dp))
            if (item.events.isNotEmpty()) SectionHeader("过程")
        }
        items(item.events) { event ->
            Text("${time(event.createdAtMillis)} ${event.title} ${event.detail}", Modifier.padding(horizontal = 32.dp, vertical = 2.dp),
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
