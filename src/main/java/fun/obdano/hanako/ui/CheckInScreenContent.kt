/*
 * Renders a card-key redemption form and sends the entered key to the points service. The caller
 * owns the state: cardKey, isExchanging and totalPoints are MutableState values that this
 * composable both reads and writes. A tap first checks the input and sets isExchanging. It then
 * launches the request in the caller's scope, and on a code-0 reply it stores the new total, calls
 * onPointsUpdated and clears the key. Every completed request shows a Toast and resets
 * isExchanging, which re-enables the button.
 */
package `fun`.obdano.hanako.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.network.PointsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Here, context is used only to build Toasts, and token is passed unchanged to exchangeCard.
 */
@Composable
internal fun CheckInScreenContent(
    cardKey: MutableState<String>,
    context: Context,
    isExchanging: MutableState<Boolean>,
    scope: CoroutineScope,
    pointsApi: PointsApi,
    token: String,
    totalPoints: MutableState<Int>,
    onPointsUpdated: (Int) -> Unit
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "卡密兑换",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(12.dp))

        // Each keystroke goes straight into the caller's cardKey, and the request reads
        // cardKey.value inside the launched coroutine.
        OutlinedTextField(
            value = cardKey.value,
            onValueChange = { cardKey.value = it },
            label = { Text("卡密密钥") },
            placeholder = { Text("请输入卡密密钥..") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            leadingIcon = {
                Icon(Icons.Default.Redeem, contentDescription = null)
            }
        )

        Spacer(Modifier.height(12.dp))

        Button(
            onClick = {
                if (cardKey.value.isBlank()) {
                    // Blank also covers whitespace-only input such as "  "; the click then returns
                    // before isExchanging is set, so no request is made.
                    Toast.makeText(context, "请输入卡密密钥", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                if (isExchanging.value) return@Button
                // Set before launching, so a second tap before the coroutine starts is refused.
                isExchanging.value = true
                scope.launch {
                    // Two outcomes are kept apart: onFailure handles a call that did not complete,
                    // while a reply that did arrive counts as a success only when response.code is
                    // 0.
                    pointsApi.exchangeCard(token, cardKey.value)
                        .onSuccess { response ->
                            if (response.code == 0) {
                                // When data or a field is null, the value falls back to 0, so a
                                // null data shows "获得 0 积分" and sets totalPoints to 0.
                                val pointsAdded =
                                    response.data?.pointsAdded ?: 0
                                val newTotal =
                                    response.data?.totalPoints ?: 0
                                // The server's total replaces the local one rather than being
                                // added to it; for example, a reply of totalPoints 120 and
                                // pointsAdded 20 sets 120.
                                totalPoints.value = newTotal
                                onPointsUpdated(newTotal)
                                Toast.makeText(
                                    context,
                                    "兑换成功！获得 $pointsAdded 积分",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                                // The key is cleared only on a code-0 reply, so after an error
                                // code or a failed call the user can retry without retyping.
                                cardKey.value = ""
                            } else {
                                // On a non-zero code, the server's message is shown verbatim with
                                // the longer Toast duration.
                                Toast.makeText(
                                    context,
                                    response.message,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        .onFailure { e ->
                            Toast.makeText(
                                context,
                                "兑换失败: ${e.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    // This runs after either the onSuccess or the onFailure branch, clearing the
                    // busy flag that both the enabled check and the spinner read.
                    isExchanging.value = false
                }
            },
            enabled = !isExchanging.value,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF007AFF),
                disabledContainerColor = Color(0xFFE5E5EA)
            )
        ) {
            // While a request is running, the button is disabled and shows a white spinner over
            // the disabled container colour instead of the icon and label.
            if (isExchanging.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    Icons.Default.Redeem,
                    contentDescription = null,
                    tint = Color.White
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "兑换",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
