/*
 * Shows a centred import-progress view: an 80dp image, a bold percentage, a rounded track whose
 * filled bar widens with progress, and a grey caption. The progress is read from a caller-owned
 * MutableState on a 0–100 scale. Reading `importProgress.value` during composition means each
 * write to it by the caller recomposes this view.
 */
package `fun`.obdano.hanako.timetable.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import `fun`.obdano.hanako.R

/**
 * This is declared as a ColumnScope extension, so it can only be called inside a Column. Its body
 * lays out its own full-size Column, with 24dp of horizontal padding.
 */
@Composable
internal fun ColumnScope.ImportProgressContent(
    importProgress: MutableState<Float>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The model is a drawable resource id, which AsyncImage loads through Coil.
        AsyncImage(model = R.drawable.jiaowu, contentDescription = "教务导入动画", modifier = Modifier.size(80.dp))
        Spacer(modifier = Modifier.height(12.dp))
        // toInt truncates toward zero, so a progress of 99.9 shows as "99%".
        Text(
            "${importProgress.value.toInt()}%",
            fontWeight = FontWeight.Bold,
            fontSize = 24.sp,
            color = Color.Black,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The outer box is the fixed light-grey track, 8dp tall. Its 4dp corner radius is half the
        // height, so both ends are fully rounded.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFE8E8ED)),
        ) {
            // The fill fraction is the progress divided by 100, so a value of 37.5 fills 0.375 of
            // the track's width. The fill is clipped with the same radius so it keeps the track's
            // rounded ends.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(importProgress.value / 100f)
                    .clip(RoundedCornerShape(4.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF00BFFF),
                                Color(0xFF007AFF)
                            )
                        )
                    ),
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            "课表导入中...",
            color = Color(0xFF8E8E93),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
