/*
 * Draws a daily check-in card in a lazy list item and starts the check-in request when its button
 * is tapped. Display and click handling read the shared MutableState holders from the constructor.
 * Recomposition follows their values, so the card changes as soon as performCheckIn or the caller
 * updates them. The card shows a title, then a button whose enabled state and colour come from
 * checkedToday and isLoading, then one status line chosen from the same state.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.network.PointsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState holders are shared with the caller and handed on to performCheckIn, so the
 * caller sees their values without extra wiring.
 */
internal class CheckInScreenItem(
    private val checkedToday: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pointsApi: PointsApi,
    private val token: String,
    private val lastEarnedPoints: MutableState<Int>,
    private val totalPoints: MutableState<Int>,
    private val consecutiveDays: MutableState<Int>,
    private val monthCheckIns: MutableState<Int>,
    private val onPointsUpdated: (Int) -> Unit,
    private val context: Context
) {

    // ==================== 每日签到卡片 ====================

    /**
     * 每日签到卡片
     */
    @Composable
    fun LazyItemScope.Content() {
        // A rounded surface-container card holds everything, so the item stands apart from its
        // neighbours in the list.
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainer
        ) {
            // Content is stacked top to bottom and start-aligned, inside 20dp of padding.
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "每日签到",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )

                // Adds a fixed 12dp gap between the title and the button.
                Spacer(modifier = Modifier.height(12.dp))

                // The lambda is remembered with every captured value as a key, so it is rebuilt
                // only when one of those references changes. It reads the .value fields when
                // clicked, not when built, so it never acts on stale state.
                val onClick: () -> Unit = remember(checkedToday, isLoading, scope, pointsApi, token, lastEarnedPoints, totalPoints, consecutiveDays, monthCheckIns, onPointsUpdated, context) { {
                    // This repeats the button's enabled rule. A click that arrives before the
                    // disabled state is drawn still cannot start a second request.
                    if (!checkedToday.value && !isLoading.value) {
                        scope.launch {
                            // The holders themselves are passed, not their values, so
                            // performCheckIn can write results that this card and the caller both
                            // observe.
                            performCheckIn(
                                pointsApi, token, isLoading, onPointsUpdated, context,
                                lastEarnedPoints, totalPoints, checkedToday, consecutiveDays,
                                monthCheckIns
                            )
                        }
                    }
                } }
                // The button is disabled while loading or after checking in. In those states it
                // shows disabledContainerColor, whatever containerColor is.
                Button(
                    onClick = onClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !isLoading.value && !checkedToday.value,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(if (checkedToday.value) 0xFF34C759 else 0xFF007AFF),
                        disabledContainerColor = Color(0xFFE5E5EA)
                    )
                ) { CheckInButtonContent(isLoading, checkedToday) }

                // The reward line needs both a completed check-in and a positive reward. For
                // example, 5 points and 3 days reads as earned 5 points, 3 consecutive days. With
                // 0 points after checking in, no line is shown.
                if (checkedToday.value && lastEarnedPoints.value > 0) {
                    Text(
                        text = "今日已获得 ${lastEarnedPoints.value} 积分，连续签到 ${consecutiveDays.value} 天",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else if (!checkedToday.value) {
                    // The hint shows whenever the user has not checked in yet, including while a
                    // request is loading.
                    Text(
                        text = "每日签到可获得积分奖励，连续签到有额外加成！",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }

}
