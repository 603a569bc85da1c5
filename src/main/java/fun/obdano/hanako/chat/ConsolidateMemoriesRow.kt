/*
 * A composable row that starts memory consolidation. It is written as a class implementing the
 * composable function type, so callers build it with its two values and then invoke it, as in
 * ConsolidateMemoriesRow(busy, action)(). All state comes from the constructor. While busy it
 * turns grey, shows a spinner and ignores taps.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row that triggers memory consolidation. isConsolidating switches the icon, label and colours
 * to a busy look and disables taps.
 */
internal class ConsolidateMemoriesRow(
    private val isConsolidating: Boolean,
    private val onConsolidateMemories: () -> Unit
) : @Composable () -> Unit {
    /**
     * Compose runs this body when the instance is invoked. The panel builds a new instance on
     * every composition, so the values read here are current.
     */
    @Composable
    override fun invoke() {
        // clickable comes before padding, so the padded area is part of the touch target. Taps are
        // ignored while consolidating, so a second run cannot start from here.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !isConsolidating, onClick = { onConsolidateMemories() })
            .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is grey while busy and purple otherwise. It has no content description
            // because the label beside it says the same.
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (isConsolidating) IOSColors.gray3 else IOSColors.purple
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) makes the label take all spare width, which pushes the progress indicator
            // to the row's end.
            Text(
                text = if (isConsolidating) "整理中..." else "整理记忆",
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = if (isConsolidating) IOSColors.gray1 else Color.Black,
                    fontSize = 16.sp
                )
            )
            // The spinner is composed only while consolidating, so the idle row holds just the
            // icon and label.
            if (isConsolidating) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = IOSColors.purple,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
