/*
 * Shows a memory node's source conversation as a list item: a small caption, a full-width rounded
 * card and a hint line under it. Tapping the card puts the node's source conversation id on the
 * clipboard. The class keeps the clipboard manager and node it was built with, and Content is an
 * extension that can only be called inside a LazyItemScope, such as a lazy list's item block.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MemoryNodeSourceItem(
    private val clipboardManager: ClipboardManager,
    private val node: MemoryNode,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The three children stack vertically, left-aligned, with 4dp gaps and 16dp side padding.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "来源对话",
                style = TextStyle(
                    color = IOSColors.gray1,
                    fontSize = 13.sp
                )
            )
            // The whole card is the tap target; when sourceConversationId is null, the click
            // copies empty text rather than doing nothing.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Copies the source conversation id to the clipboard
                        clipboardManager.setText(AnnotatedString(node.sourceConversationId ?: ""))
                    },
                shape = RoundedCornerShape(IOSRadius.small),
                color = IOSColors.backgroundPrimary,
            ) {
                // The card's body is drawn by MemoryNodeSourceSurfaceContent from the same node.
                MemoryNodeSourceSurfaceContent(node)
            }
            Text(
                "点击复制ID",
                style = TextStyle(
                    color = IOSColors.gray2,
                    fontSize = 11.sp
                )
            )
        }
    }
}
