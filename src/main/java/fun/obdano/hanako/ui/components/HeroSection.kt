/*
 * Renders the home page hero card as a stateless composable: every value comes in as a parameter
 * and every user action goes out through a callback. The caller owns the chosen route, the overlay
 * flag and the permission state. Nothing shown here changes until the caller passes new values.
 */
package `fun`.obdano.hanako.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.data.ProcessingRoute
import `fun`.obdano.hanako.data.ScreenCaptureMethod

/** The home page's hero: how a capture is answered, the overlay switch and the start button. */
@Composable
fun HeroSection(
    overlayEnabled: Boolean,
    hasOverlayPermission: Boolean,
    screenCaptureMethod: ScreenCaptureMethod,
    processingRoute: ProcessingRoute,
    onSelectRoute: (ProcessingRoute) -> Unit,
    onOpenOverlayPermission: () -> Unit,
    onToggleOverlay: (Boolean) -> Unit,
    onStart: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("截屏问答", style = MaterialTheme.typography.headlineSmall)
            // Only SHIZUKU_ADB shows "Shizuku"; every other capture method is labelled as system
            // screen recording.
            Text(
                "截图方式：" + if (screenCaptureMethod == ScreenCaptureMethod.SHIZUKU_ADB) "Shizuku" else "系统录屏",
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip is selected when processingRoute equals its value, so at most one
                // shows as selected. A tap reports that value even if it is already chosen.
                FilterChip(processingRoute == ProcessingRoute.MULTIMODAL_DIRECT, { onSelectRoute(ProcessingRoute.MULTIMODAL_DIRECT) }, { Text("多模态直答") })
                FilterChip(processingRoute == ProcessingRoute.OCR_THEN_LLM, { onSelectRoute(ProcessingRoute.OCR_THEN_LLM) }, { Text("OCR 后问答") })
            }
            if (!hasOverlayPermission) {
                OutlinedButton(onClick = onOpenOverlayPermission) { Text("授予悬浮窗权限") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("悬浮球", Modifier.weight(1f))
                // Disabled without overlay permission, so the toggle callback can fire only after
                // the permission is granted. The button above is the way to request it.
                Switch(checked = overlayEnabled, onCheckedChange = onToggleOverlay, enabled = hasOverlayPermission)
            }
            // Start stays enabled whatever the permission or overlay state.
            Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text("开始") }
        }
    }
}
