/*
 * Fills the upload button with a small spinner while the syncing flag is true and with the upload
 * label otherwise, using the same colour for both.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Reading isSyncing.value makes this content recompose whenever the flag changes, for example when
 * clearSyncing sets it to false.
 */
@Composable
fun RowScope.UploadButtonContent(isSyncing: MutableState<Boolean>) {
    if (isSyncing.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color(0xFF007AFF),
            strokeWidth = 2.dp
        )
    } else {
        Text("上传", color = Color(0xFF007AFF))
    }
}
