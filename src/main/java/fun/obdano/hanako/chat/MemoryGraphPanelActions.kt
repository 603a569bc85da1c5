/*
 * Renders a column of three full-width tappable rows for adding, importing and exporting memories,
 * each showing an icon, a 12dp gap and a label, with inset dividers between them. The add row does
 * no work itself: it only sets the caller-owned showAddDialog flag to true, so the caller must
 * observe that state and reset it to false. The import and export rows pass their taps straight to
 * the caller's callbacks.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MemoryGraphPanelActions(
    onImportMemories: () -> Unit,
    onExportMemories: () -> Unit,
    showAddDialog: MutableState<Boolean>
) {
    Column {
        // clickable comes before padding in the chain, so the tap target includes the 16dp
        // horizontal and 12dp vertical padding, not only the content.
        Row(
            Modifier.fillMaxWidth().clickable { showAddDialog.value = true }.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null content description leaves the icon unannounced to accessibility services, so
            // the label next to it carries the meaning.
            Icon(Icons.Default.Add, null, Modifier.size(22.dp), tint = IOSColors.blue)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the label all the row width that remains after the icon and spacer.
            Text("手动添加记忆", style = TextStyle(fontSize = 16f.sp, color = Color.Black), modifier = Modifier.weight(1f))
        }
        // The 50dp inset is 16dp row padding plus the 22dp icon plus the 12dp spacer, so the
        // divider starts exactly where the label text starts.
        HorizontalDivider(Modifier.padding(start = 50.dp), thickness = 0.5.dp, color = IOSColors.separator)
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onImportMemories).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Outlined.FolderOpen, null, Modifier.size(22.dp), tint = IOSColors.gray1)
            Spacer(Modifier.width(12.dp))
            Text("导入记忆文件", style = TextStyle(fontSize = 16f.sp, color = Color.Black), modifier = Modifier.weight(1f))
        }
        HorizontalDivider(Modifier.padding(start = 50.dp), thickness = 0.5.dp, color = IOSColors.separator)
        // This row uses the same layout as the rows above; only the icon, the label and the
        // callback differ.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onExportMemories).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Outlined.FileDownload, null, Modifier.size(22.dp), tint = IOSColors.gray1)
            Spacer(Modifier.width(12.dp))
            Text("导出记忆图谱", style = TextStyle(fontSize = 16f.sp, color = Color.Black), modifier = Modifier.weight(1f))
        }
    }
}
