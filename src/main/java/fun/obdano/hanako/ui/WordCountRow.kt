/*
 * Shows a full-width row with a label on the left and "current / max" on the right, pushed apart
 * by SpaceBetween. Both counts come in already computed, and this class only compares them.
 * Because invoke is not an operator, callers must call it by name.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import `fun`.obdano.hanako.chat.IOSColors

internal data class WordCountRow(
    val currentWordCount: Int,
    val maxWords: Int
) {
    @Composable
    fun invoke() {
            // 字数显示
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "字数统计",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "$currentWordCount / $maxWords",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (currentWordCount > maxWords) IOSColors.red else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

}
