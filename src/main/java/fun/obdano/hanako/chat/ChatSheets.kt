/*
 * Bottom sheets and a dialog for the chat screen: choosing a provider and model, choosing or
 * deleting an agent, creating an agent, and switching or deleting conversations. Each sheet builds
 * one LazyColumn of SheetTitle headers and SheetRow rows. Choices leave only through callbacks, so
 * the caller owns all selection state and must pass the new values back in. A pick usually reports
 * and then calls onDismiss, while delete and provider taps leave the sheet open.
 */
package `fun`.obdano.hanako.chat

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `fun`.obdano.hanako.data.ChatModelConfig
import `fun`.obdano.hanako.data.ModelProviderConfig

@Composable
private fun SheetTitle(text: String) {
    Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(IOSSpacing.xl))
}

/** One tappable list row with a check mark when selected and an optional trailing action. */
@Composable
private fun SheetRow(
    title: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
    leading: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // clickable comes before padding, so the whole padded row takes taps, not just the text.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = IOSSpacing.xl, vertical = IOSSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) Text(leading, fontSize = 22.sp, modifier = Modifier.padding(end = IOSSpacing.lg))
        // weight(1f) gives the text column all spare width, which pushes the check mark and
        // trailing content to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, color = if (selected) IOSColors.blue else IOSColors.Label)
            // isNullOrBlank also smart-casts subtitle to non-null for the Text call. A blank
            // subtitle shows no second line.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, fontSize = 13.sp, color = IOSColors.gray1, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (selected) Icon(Icons.Default.Check, "已选择", tint = IOSColors.blue)
        trailing?.invoke()
    }
}

/**
 * Lists providers, then the chosen provider's models, under an auto-mode switch. A provider tap
 * only reports the id and keeps the sheet open, so a model can be picked next.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelSelectorSheet(
    providers: List<ModelProviderConfig>,
    chatModels: List<ChatModelConfig>,
    selectedProviderId: String?,
    selectedModelId: String?,
    isAutoMode: Boolean,
    onSelectProvider: (String) -> Unit,
    onSelectModel: (String) -> Unit,
    onToggleAutoMode: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // A null or unknown selectedProviderId falls back to the first provider, and with no providers
    // both provider and models are empty. Example for models: chatModel "a", configured "b" and
    // "a", and favourites "" and "c" give a, b, c, because blanks are dropped and distinct keeps
    // first occurrences.
    val provider = providers.find { it.id == selectedProviderId } ?: providers.firstOrNull()
    // The provider's default chat model first, then the configured chat models and its favourites.
    val models = provider?.let { p ->
        (listOf(p.chatModel) + chatModels.filter { it.providerId == p.id }.map { it.model } + p.favoriteModels)
            .filter { it.isNotBlank() }.distinct()
    }.orEmpty()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn {
            // The switch passes its new value straight to onToggleAutoMode and shows only what
            // isAutoMode says.
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = IOSSpacing.xl), verticalAlignment = Alignment.CenterVertically) {
                    Text("自动模式", fontSize = 16.sp, modifier = Modifier.weight(1f))
                    Switch(checked = isAutoMode, onCheckedChange = onToggleAutoMode)
                }
                SheetTitle("模型厂商")
            }
            if (providers.isEmpty()) item { Text("未配置模型", color = IOSColors.gray1, modifier = Modifier.padding(IOSSpacing.xl)) }
            // Providers and models share one LazyColumn, whose keys must be unique, so the keys
            // get "p_" and "m_" prefixes. Without them, a provider id equal to a model name would
            // clash.
            items(providers, key = { "p_" + it.id }) { p ->
                SheetRow(p.name, p.kind.name, p.id == provider?.id, { onSelectProvider(p.id) })
            }
            if (models.isNotEmpty()) item { SheetTitle("模型") }
            // With no selectedModelId, the provider's default chatModel is marked. The distinct()
            // above keeps these keys unique.
            items(models, key = { "m_$it" }) { m ->
                SheetRow(m, null, m == (selectedModelId ?: provider?.chatModel), {
                    // When the shown provider is only the fallback, such as with a null or stale
                    // selectedProviderId, it is selected first. The caller then gets a matching
                    // provider before the model, and onDismiss comes last.
                    if (provider != null && provider.id != selectedProviderId) onSelectProvider(provider.id)
                    onSelectModel(m)
                    onDismiss()
                })
            }
            item { Spacer(Modifier.size(IOSSpacing.section)) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentSelectorSheet(
    agents: List<ChatAgent>,
    selectedAgentId: String?,
    onSelectAgent: (String?) -> Unit,
    onCreateAgent: () -> Unit,
    onDeleteAgent: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Ids of the built-in agents, remembered without keys, so defaultChatAgents() runs once while
    // the sheet stays composed. These agents get no delete button.
    val builtInIds = remember { defaultChatAgents().map { it.id }.toSet() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn {
            item { SheetTitle("选择智能体") }
            // SheetRow cuts the system prompt to one line as the subtitle. Selecting closes the
            // sheet, but deleting does not, so the list updates in place once the caller drops the
            // agent.
            items(agents, key = { it.id }) { agent ->
                SheetRow(
                    agent.name, agent.systemPrompt, agent.id == selectedAgentId,
                    { onSelectAgent(agent.id); onDismiss() },
                    leading = agent.avatarEmoji,
                    trailing = if (agent.id in builtInIds) null else {
                        { IconButton(onClick = { onDeleteAgent(agent.id) }) { Icon(Icons.Outlined.Delete, "删除", tint = IOSColors.red) } }
                    },
                )
            }
            // onCreateAgent is called without onDismiss, so the caller decides whether the sheet
            // closes.
            item {
                HorizontalDivider(color = IOSColors.separator)
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onCreateAgent).padding(IOSSpacing.xl),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Add, null, tint = IOSColors.blue)
                    Spacer(Modifier.width(IOSSpacing.lg))
                    Text("创建智能体", color = IOSColors.blue, fontSize = 16.sp)
                }
                Spacer(Modifier.size(IOSSpacing.section))
            }
        }
    }
}

/**
 * Dialog that collects a name, a system prompt and an avatar emoji for a new agent.
 */
@Composable
fun CreateAgentDialog(onCreateAgent: (name: String, prompt: String, emoji: String) -> Unit, onDismiss: () -> Unit) {
    // emojis and icons are paired by index, so both lists must keep the same length and order.
    val emojis = listOf("🤖", "✨", "💻", "📚", "🎨")
    val icons = listOf(Icons.Outlined.SmartToy, Icons.Outlined.AutoAwesome, Icons.Outlined.Code, Icons.AutoMirrored.Outlined.MenuBook, Icons.Outlined.Palette)
    // The fields are remembered, so typed text survives recomposition but starts empty each time
    // the dialog enters composition.
    val name = remember { mutableStateOf("") }
    val prompt = remember { mutableStateOf("") }
    // The first emoji is preselected, so an avatar is always set even if none is tapped.
    val emoji = remember { mutableStateOf(emojis.first()) }
    // Confirm is enabled only when both name and prompt are non-blank, and it sends trimmed
    // values, so neither arrives empty. The dialog does not close itself on confirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("创建智能体") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(IOSSpacing.md)) {
                Row(horizontalArrangement = Arrangement.spacedBy(IOSSpacing.md)) {
                    emojis.forEachIndexed { index, value ->
                        Box(
                            Modifier.size(36.dp).clip(CircleShape)
                                .background(if (emoji.value == value) IOSColors.BlueBackground else IOSColors.fillTertiary)
                                .clickable { emoji.value = value },
                            contentAlignment = Alignment.Center,
                        ) { AgentIconOption(icons, index, value, emoji)() }
                    }
                }
                OutlinedTextField(name.value, { name.value = it }, label = { Text("名称") }, singleLine = true)
                OutlinedTextField(prompt.value, { prompt.value = it }, label = { Text("系统提示词") }, minLines = 3)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreateAgent(name.value.trim(), prompt.value.trim(), emoji.value) },
                enabled = name.value.isNotBlank() && prompt.value.isNotBlank(),
            ) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Saved conversations. Picking one reports its id and closes the sheet, and every row has a delete
 * button that leaves the sheet open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationListSheet(
    conversations: List<ChatConversation>,
    currentConversationId: String?,
    onSelectConversation: (String) -> Unit,
    onDeleteConversation: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn {
            item { SheetTitle("对话列表") }
            if (conversations.isEmpty()) item { Text("暂无对话", color = IOSColors.gray1, modifier = Modifier.padding(IOSSpacing.xl)) }
            // A blank summary is replaced by the message count. For example, an empty summary with
            // 4 messages shows "4 条消息".
            items(conversations, key = { it.id }) { conv ->
                SheetRow(
                    conv.title, conv.summary.ifBlank { "${conv.messages.size} 条消息" }, conv.id == currentConversationId,
                    { onSelectConversation(conv.id); onDismiss() },
                    trailing = { IconButton(onClick = { onDeleteConversation(conv.id) }) { Icon(Icons.Outlined.Delete, "删除", tint = IOSColors.red) } },
                )
            }
            item { Spacer(Modifier.size(IOSSpacing.section)) }
        }
    }
}
