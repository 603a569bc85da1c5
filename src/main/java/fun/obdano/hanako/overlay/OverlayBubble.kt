package `fun`.obdano.hanako.overlay

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `fun`.obdano.hanako.R
import `fun`.obdano.hanako.automation.BubbleState

/** The bubble (state icon or the model's letters) and, below it, the answer panel with copy buttons. */
@Composable
internal fun OverlayBubble(viewModel: OverlayViewModel, launchMode: OverlayLaunchMode, onDrag: (Float, Float) -> Unit) {
    val state by viewModel.uiState.collectAsState()
    Column {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(Color(0xCC202124))
                .pointerInput(Unit) { detectDragGestures { _, drag -> onDrag(drag.x, drag.y) } }
                .clickable { viewModel.onBubbleClick(launchMode) },
            contentAlignment = Alignment.Center,
        ) {
            when (val bubble = state.bubbleState) {
                is BubbleState.Letters -> Text(bubble.text, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                BubbleState.Capturing, BubbleState.Processing -> CircularProgressIndicator(Modifier.size(40.dp), color = Color(0xFFF9A825), strokeWidth = 2.dp)
                else -> Image(painterResource(bubbleIcon(bubble, launchMode)), contentDescription = null, modifier = Modifier.size(40.dp))
            }
        }
        val hasPanel = state.errorMessage != null || state.answer != null || state.summary != null || state.liveAnswerText.isNotEmpty()
        if (hasPanel) AnswerPanel(state, onClose = viewModel::dismissPanel)
    }
}

private fun bubbleIcon(state: BubbleState, launchMode: OverlayLaunchMode): Int = when (state) {
    BubbleState.CaptureSuccess, BubbleState.Done -> R.drawable.ic_bubble_done
    BubbleState.ClipboardSet -> R.drawable.ic_bubble_clipboard
    is BubbleState.Error -> R.drawable.ic_bubble_image
    else -> when (launchMode) {
        OverlayLaunchMode.AUTO -> R.drawable.ic_bubble_auto
        OverlayLaunchMode.SCREEN_CAPTURE_ONLY -> R.drawable.ic_bubble_crop
        OverlayLaunchMode.NORMAL -> R.drawable.ic_bubble_running
    }
}

@Composable
private fun AnswerPanel(state: OverlayUiState, onClose: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .padding(top = 8.dp)
            .width(280.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(12.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        val answer = state.answer
        when {
            state.errorMessage != null -> Text(state.errorMessage, color = Color(0xFFD32F2F))
            answer != null -> {
                Text(answer.copyMarkers.fold(answer.preprocessed) { text, token -> text.replace(token.placeholder, token.copyText) }, color = Color.Black)
                FlowRow {
                    answer.copyMarkers.forEach { token ->
                        TextButton(onClick = { copy(context, token.copyText) }) { Text("复制 ${token.copyText}") }
                    }
                }
            }
            state.summary != null -> Text(state.summary, color = Color.Black)
            else -> Text(state.liveAnswerText, color = Color.Black)
        }
        TextButton(onClick = onClose) { Text("关闭") }
    }
}

private fun copy(context: Context, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("answer", text))
}
