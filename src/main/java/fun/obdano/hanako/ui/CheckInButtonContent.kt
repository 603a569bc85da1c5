/*
 * Picks the inner content of the check-in button from two observed states: a small spinner while a
 * request is running, otherwise an icon and a label that depend on whether today's check-in is
 * done. Reading each state's value inside the composable makes it recompose when either state
 * changes.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means it must be called inside a Row, such as a Button's content lambda.
 */
@Composable
fun RowScope.CheckInButtonContent(
    isLoading: MutableState<Boolean>,
    checkedToday: MutableState<Boolean>
) {
    // Loading is tested first, so the spinner wins even when checkedToday is already true.
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else if (checkedToday.value) {
        // The icon has a null content description, so screen readers skip it and read only the
        // label text.
        Icon(
            Icons.Default.CheckCircle,
            contentDescription = null,
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("已签到", color = Color.White, fontWeight = FontWeight.SemiBold)
    } else {
        Icon(
            Icons.Default.CalendarMonth,
            contentDescription = null,
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("立即签到", color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}
