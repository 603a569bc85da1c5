package `fun`.obdano.hanako.timetable.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ── 自动同步 ──────────────────────────────────────────────

@Composable
internal fun ColumnScope.AutoSyncCardContent(context: Context) {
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

        // Cached across recompositions so the preferences file is opened once; the "auto_sync" key
        // here must match the one written in the switch handler.
        val prefs      = remember { context.getSharedPreferences("cloud_sync", Context.MODE_PRIVATE) }
        // Read only on first composition; remember has no key, so a change made elsewhere shows
        // only after this content leaves and re-enters composition.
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
