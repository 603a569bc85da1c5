/*
 * Draws a rounded, shadowed card that shows a points total in large bold text, with the
 * consecutive-day and this-month check-in counts side by side below it. The three counts come from
 * MutableState holders passed to the constructor and shared with whoever created them. Calling the
 * instance as a composable reads their values, so Compose redraws the card whenever any of them is
 * written.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * This class only reads each holder's value and never writes it, so updates must come from the
 * code that owns the states.
 */
internal class CheckInItemContent(
    private val totalPoints: MutableState<Int>,
    private val consecutiveDays: MutableState<Int>,
    private val monthCheckIns: MutableState<Int>,
) {
    /**
     * Reading the states inside this composable subscribes it to them, so writing a new value
     * elsewhere recomposes only this card.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The Surface clips its content to the 24.dp rounded shape, so the gradient in the Box
        // below also gets rounded corners.
        Surface(
            shape = RoundedCornerShape(24.dp),
            shadowElevation = 4.dp,
        ) {
            // The background comes before the padding in this chain, so the gradient fills the
            // whole card, including the 24.dp inset around the text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF007AFF).copy(alpha = 0.12f),
                                Color(0xFF5856D6).copy(alpha = 0.08f),
                            ),
                        ),
                    )
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = "我的积分",
                        style = MaterialTheme.typography.labelLarge,
                        color = Color(0xFF007AFF),
                    )
                    // The total is printed with toString and no digit grouping, so 12500 shows as
                    // "12500" and a negative value keeps its minus sign.
                    Text(
                        text = totalPoints.value.toString(),
                        style = MaterialTheme.typography.displaySmall,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF007AFF),
                    )
                    // With Top alignment, if one label wraps onto two lines, the two labels still
                    // line up at their first line.
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                    ) {
                        // The count goes between the label and the day unit, so a value of 0 shows
                        // as "0天".
                        Text(
                            text = "连续签到: ${consecutiveDays.value}天",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = "本月签到: ${monthCheckIns.value}天",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
