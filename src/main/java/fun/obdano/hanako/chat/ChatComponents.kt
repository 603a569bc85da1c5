package `fun`.obdano.hanako.chat

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun ChatTopBar(
    title: String,
    selectedModel: String,
    onNewChat: () -> Unit,
    onShowAgents: () -> Unit,
    onShowModelPicker: () -> Unit,
    onShowMemoryGraph: () -> Unit,
    onShowConversations: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = IOSSpacing.sm, vertical = IOSSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onShowConversations) { Icon(Icons.Default.Menu, "对话列表", tint = IOSColors.blue) }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(onClick = onShowAgents))
            Text(
                selectedModel, fontSize = 12.sp, color = IOSColors.gray1, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable(onClick = onShowModelPicker),
            )
        }
        IconButton(onClick = onShowMemoryGraph) { Icon(Icons.Outlined.Psychology, "记忆图谱", tint = IOSColors.purple) }
        IconButton(onClick = onNewChat) { Icon(Icons.Default.Add, "新对话", tint = IOSColors.blue) }
    }
}

@Composable
fun ChatErrorBar(error: String, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(IOSColors.red.copy(alpha = 0.1f)).padding(horizontal = IOSSpacing.xl),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(error, color = IOSColors.red, fontSize = 14.sp, modifier = Modifier.weight(1f))
        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "关闭", tint = IOSColors.red) }
    }
}

@Composable
fun ChatEmptyState(agentName: String, avatarEmoji: String, modifier: Modifier = Modifier, showHint: Boolean = true) {
    Column(
        modifier.fillMaxWidth().padding(top = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(IOSSpacing.md),
    ) {
        Text(avatarEmoji, fontSize = 48.sp)
        Text(agentName, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        if (showHint) Text("有什么可以帮你的？", color = IOSColors.gray1, fontSize = 15.sp)
    }
}

@Composable
fun ChatMessageBubble(
    message: ChatMessage,
    assistantAvatarEmoji: String,
    userAvatarUrl: String? = null,
    isStreaming: Boolean = false,
) {
    val isUser = message.role == ChatMessageRole.USER
    Row(
        Modifier.fillMaxWidth().padding(horizontal = IOSSpacing.lg, vertical = IOSSpacing.sm),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!isUser) {
            Text(assistantAvatarEmoji, fontSize = 24.sp, modifier = Modifier.padding(end = IOSSpacing.md))
        }
        Surface(
            shape = RoundedCornerShape(if (isUser) IOSRadius.messageUser else IOSRadius.messageAI),
            color = if (isUser) IOSColors.UserBubbleBlue else IOSColors.AIBubbleGray,
            modifier = Modifier.widthIn(max = 280.dp),
        ) {
            Column(Modifier.padding(horizontal = IOSSpacing.lg, vertical = IOSSpacing.md)) {
                message.imageBase64List.forEach { base64 ->
                    val bitmap = remember(base64) {
                        runCatching { Base64.decode(base64, Base64.NO_WRAP).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
                    }
                    if (bitmap != null) {
                        Image(
                            bitmap.asImageBitmap(), null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(160.dp).padding(bottom = IOSSpacing.sm).clip(RoundedCornerShape(IOSRadius.small)),
                        )
                    }
                }
                if (message.content.isNotEmpty()) {
                    SelectionContainer {
                        Text(
                            message.content + if (isStreaming) " ▍" else "",
                            color = if (isUser) Color.White else Color.Black,
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }
        if (isUser) {
            Box(Modifier.padding(start = IOSSpacing.md).size(32.dp).clip(CircleShape).background(IOSColors.Gray5), contentAlignment = Alignment.Center) {
                if (userAvatarUrl != null) {
                    AsyncImage(userAvatarUrl, "头像", contentScale = ContentScale.Crop, modifier = Modifier.size(32.dp))
                } else {
                    Icon(Icons.Default.Person, "头像", tint = IOSColors.gray1)
                }
            }
        }
    }
}

@Composable
fun TypingIndicator() {
    Text(
        "正在思考…", color = IOSColors.gray1, fontSize = 14.sp,
        modifier = Modifier.padding(horizontal = IOSSpacing.xl, vertical = IOSSpacing.md),
    )
}

@Composable
fun ChatInputBar(
    inputText: String,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onImagePick: () -> Unit,
    isLoading: Boolean,
    hasImages: Boolean,
) {
    Row(
        Modifier.fillMaxWidth().background(IOSColors.backgroundTertiary).padding(IOSSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onImagePick) {
            Icon(Icons.Outlined.Image, "添加图片", tint = if (hasImages) IOSColors.systemGreen else IOSColors.gray1)
        }
        OutlinedTextField(
            value = inputText,
            onValueChange = onInputChange,
            placeholder = { Text("输入消息…") },
            maxLines = 5,
            shape = RoundedCornerShape(IOSRadius.pill),
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.size(IOSSpacing.sm))
        val canSend = !isLoading && (inputText.isNotBlank() || hasImages)
        IconButton(onClick = onSend, enabled = canSend) {
            Icon(Icons.AutoMirrored.Filled.Send, "发送", tint = if (canSend) IOSColors.blue else IOSColors.gray3)
        }
    }
}
