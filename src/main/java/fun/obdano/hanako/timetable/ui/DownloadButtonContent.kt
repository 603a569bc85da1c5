/*
 * Swaps a download button's label for a small progress spinner while a sync flag is set, with both
 * drawn in the same blue.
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

@Composable
internal fun RowScope.DownloadButtonContent(isSyncing: MutableState<Boolean>) {
    // Reading isSyncing.value recomposes the button whenever sync starts or stops; the spinner
    // replaces the label meanwhile.
    if (isSyncing.value) {
        // Sized at 16 dp with a 2 dp stroke and tinted like the label, so both states look alike
        // inside the row.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color(0xFF007AFF),
            strokeWidth = 2.dp,
        )
    } else {
        Text("下载", color = Color(0xFF007AFF))
    }
}
