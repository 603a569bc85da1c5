/*
 * Renders a chat screen in Compose from the view model's state flows, plus local UI state for the
 * draft text, which sheets are open, the pending images and an auto/manual flag. The layout is a
 * top bar, a message list with optional streaming and typing rows, a strip of pending images and
 * an input bar. Dialogs and sheets are drawn outside the main Box only while their flag is true.
 * Picked images go through uriToBase64 into pendingImages, are sent with the text by onSend, and
 * are then cleared. Memory import reads a document on the IO dispatcher, parses it with
 * parseMemoryFile and hands the result to the view model; export goes through a CreateDocument
 * launcher.
 */
package `fun`.obdano.hanako.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import `fun`.obdano.hanako.data.AppSettings
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

// ============================================================
// Chat Screen
// ============================================================

@Composable
fun ChatScreen(viewModel: ChatViewModel) {
    // The launcher callbacks below use this context's contentResolver to read picked images and
    // memory files.
    val context = LocalContext.current
    // Coroutines started here belong to the composition, so they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Each collectAsState triggers a recomposition whenever the matching view model flow emits a
    // new value.
    val chatState by viewModel.chatState.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    val streamingText by viewModel.streamingText.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.errorMessage.collectAsState()
    val userAvatarUrl by viewModel.userAvatarUrl.collectAsState()
    val isConsolidating by viewModel.isConsolidating.collectAsState()
    val consolidationResult by viewModel.consolidationResult.collectAsState()

    // These values use remember, not rememberSaveable, so they survive recomposition but reset on
    // configuration changes such as rotation.
    var inputText by remember { mutableStateOf("") }
    var showModelPicker by remember { mutableStateOf(false) }
    var showAgentPicker by remember { mutableStateOf(false) }
    var showCreateAgent by remember { mutableStateOf(false) }
    var showMemoryGraph by remember { mutableStateOf(false) }
    var showConversationList by remember { mutableStateOf(false) }
    // pendingImages holds base64 JPEG strings for sending, and pendingImageUris holds the matching
    // source URIs. Both are appended together in the picker and cleared together in onSend.
    var pendingImages by remember { mutableStateOf<List<String>>(emptyList()) }
    var pendingImageUris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Starts true. It is passed to sendMessage and also controls the auto suffix in the top bar
    // label.
    var isAutoMode by remember { mutableStateOf(true) } // Auto/Manual mode toggle

    val currentConversation = chatState.currentConversation
    val currentAgent = chatState.currentAgent
    // With no current conversation, the list is empty, so the empty state shows unless text is
    // streaming.
    val messages = currentConversation?.messages ?: emptyList()

    // Shared by the LazyColumn and the auto-scroll effect, so the effect can drive the list's
    // position.
    val listState = rememberLazyListState()

    // Auto-scroll to bottom
    LaunchedEffect(messages.size, streamingText) {
        // Index messages.size is the first row after the last message. That is the streaming
        // bubble, the typing indicator or the bottom spacer, so with 3 messages it scrolls to
        // index 3.
        if (messages.isNotEmpty() || streamingText.isNotBlank()) {
            listState.animateScrollToItem(messages.size)
        }
    }

    // Show error as snackbar
    LaunchedEffect(error) {
        // showSnackbar suspends until the snackbar is dismissed or times out. clearError then sets
        // error to null, which restarts this effect with nothing to show.
        error?.let { err ->
            snackbarHostState.showSnackbar(err)
            viewModel.clearError()
        }
    }

    // Image picker
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // Launched because uriToBase64 suspends while it decodes on the IO dispatcher.
            scope.launch {
                val base64 = uriToBase64(context, it)
                if (base64 != null) {
                    // A failed conversion returns null, and the image is then dropped without any
                    // message to the user.
                    pendingImages = pendingImages + base64
                    pendingImageUris = pendingImageUris + it
                }
            }
        }
    }

    // Memory import file picker
    val memoryFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // A null stream and any thrown exception both end up as null text, which leads to
                // the import-failed snackbar.
                val text = withContext(Dispatchers.IO) {
                    try {
                        context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    } catch (e: Exception) {
                        null
                    }
                }
                if (text != null) {
                    // If parsing yields no entries, a parse-failure snackbar is shown instead of
                    // importing an empty list.
                    val memories = parseMemoryFile(text)
                    if (memories.isNotEmpty()) {
                        viewModel.importMemories(memories)
                    } else {
                        snackbarHostState.showSnackbar("无法解析记忆文件")
                    }
                } else {
                    snackbarHostState.showSnackbar("导入失败")
                }
            }
        }
    }

    // Memory export launcher
    val memoryExportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/json")
    ) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // Only a false result is reported; a successful export shows nothing.
                val success = viewModel.exportMemoriesToUri(uri, context)
                if (!success) {
                    snackbarHostState.showSnackbar("导出失败")
                }
            }
        }
    }

    // Status bar padding sits on the outer Box and IME padding on the Column. The input bar
    // therefore rises above the keyboard, while the snackbar stays anchored to the outer Box.
    Box(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            // ── Top Bar ──
            ChatTopBar(
                title = currentAgent?.name ?: "通用助手",
                selectedModel = resolveModelDisplayName(chatState, appSettings, isAutoMode),
                onNewChat = { viewModel.createNewConversation() },
                onShowAgents = { showAgentPicker = true },
                onShowModelPicker = { showModelPicker = true },
                onShowMemoryGraph = { showMemoryGraph = true },
                onShowConversations = { showConversationList = true }
            )

            // ── Error Banner ──
            if (error != null) {
                ChatErrorBar(
                    error = error!!,
                    onDismiss = { viewModel.clearError() }
                )
            }

            // ── Messages ──
            Box(modifier = Modifier.weight(1f).fillMaxWidth().background(Color.White)) {
                // The empty state depends only on messages and streaming text. While loading with
                // no messages yet, it still shows, because the typing indicator lives inside the
                // list.
                if (messages.isEmpty() && streamingText.isBlank()) {
                    ChatEmptyState(
                        currentAgent?.name ?: "通用助手",
                        currentAgent?.avatarEmoji ?: "🤓",
                        Modifier,
                        true
                    )
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 8.dp),
                    ) {
                        // Keying by message id keeps each bubble's identity stable as messages are
                        // added or removed.
                        items(
                            messages,
                            key = { it.id }
                        ) { message ->
                            ChatMessageBubble(
                                message = message,
                                assistantAvatarEmoji = currentAgent?.avatarEmoji ?: "🤓",
                                userAvatarUrl = userAvatarUrl
                            )
                        }

                        // Streaming message
                        if (streamingText.isNotBlank()) {
                            // The in-progress reply is wrapped in a temporary ChatMessage. The
                            // fixed key lets the same row update as streamingText grows.
                            item(key = "streaming") {
                                ChatMessageBubble(
                                    message = ChatMessage(
                                        role = ChatMessageRole.ASSISTANT,
                                        content = streamingText,
                                    ),
                                    isStreaming = true,
                                    assistantAvatarEmoji = currentAgent?.avatarEmoji ?: "🤓"
                                )
                            }
                        }

                        // Typing indicator
                        if (isLoading && streamingText.isBlank()) {
                            // Shown only between sending and the first streamed text; once text
                            // arrives, the streaming bubble replaces it.
                            item(key = "typing") {
                                TypingIndicator()
                            }
                        }

                        // Bottom spacer
                        item { Spacer(modifier = Modifier.height(8.dp)) }
                    }
                }
            }

            // ── Pending Images ──
            if (pendingImages.isNotEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = IOSColors.backgroundTertiary
                ) {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        contentPadding = PaddingValues(horizontal = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Items are keyed by list index. Each tile shows only a check mark, not
                        // the image itself.
                        items(pendingImages.size, key = { it }) { idx ->
                            Card(
                                modifier = Modifier.size(60.dp),
                                colors = CardDefaults.cardColors(containerColor = IOSColors.fillTertiary)
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("✓", color = IOSColors.systemGreen)
                                }
                            }
                        }
                    }
                }
            }

            // ── Input Bar ──
            ChatInputBar(
                inputText = inputText,
                onInputChange = { inputText = it },
                onSend = {
                    if (inputText.isNotBlank() || pendingImages.isNotEmpty()) {
                        // A message can be sent with images and blank text, or with text and no
                        // images.
                        viewModel.sendMessage(inputText, pendingImages, isAutoMode)
                        // Draft state is cleared right after handing off to the view model,
                        // without waiting for the send to finish.
                        inputText = ""
                        pendingImages = emptyList()
                        pendingImageUris = emptyList()
                    }
                },
                onImagePick = { imagePickerLauncher.launch("image/*") },
                isLoading = isLoading,
                hasImages = pendingImages.isNotEmpty()
            )
        }

        SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // ── Model Picker ──
    if (showModelPicker) {
        // Only enabled providers are offered, although resolveModelDisplayName can still label a
        // disabled provider picked earlier.
        val enabledProviders = appSettings.providers.filter { it.enabled }
        // Here the global settings take precedence over the conversation's own ids.
        // resolveModelDisplayName uses the opposite order.
        ModelSelectorSheet(
            providers = enabledProviders,
            chatModels = appSettings.chatModels,
            selectedProviderId = chatState.settings.selectedProviderId ?: currentConversation?.providerId,
            selectedModelId = chatState.settings.selectedModelId ?: currentConversation?.modelId,
            isAutoMode = isAutoMode,
            onSelectProvider = { pid ->
                viewModel.selectProvider(pid)
                if (currentConversation != null) {
                    // The choice is stored both as the global selection and on the open
                    // conversation.
                    viewModel.updateConversationProvider(currentConversation.id, pid)
                }
            },
            onSelectModel = { mid ->
                viewModel.selectModel(mid)
                if (currentConversation != null) {
                    viewModel.updateConversationModel(currentConversation.id, mid)
                }
            },
            onToggleAutoMode = { isAutoMode = it },
            onDismiss = { showModelPicker = false }
        )
    }

    // ── Agent Picker ──
    if (showAgentPicker) {
        // A selected agent id may be null. Only a non-null id is also assigned to the current
        // conversation.
        AgentSelectorSheet(
            agents = chatState.agents,
            selectedAgentId = chatState.settings.selectedAgentId,
            onSelectAgent = { aid ->
                viewModel.selectAgent(aid)
                if (currentConversation != null && aid != null) {
                    viewModel.setAgentForConversation(currentConversation.id, aid)
                }
            },
            onCreateAgent = { showAgentPicker = false; showCreateAgent = true },
            onDeleteAgent = { aid -> viewModel.deleteAgent(aid) },
            onDismiss = { showAgentPicker = false }
        )
    }

    // ── Create Agent ──
    if (showCreateAgent) {
        // Creating an agent closes the dialog right away. Opening it from the agent picker has
        // already closed that sheet.
        CreateAgentDialog(
            onCreateAgent = { name, prompt, emoji ->
                viewModel.createAgent(name, prompt, emoji)
                showCreateAgent = false
            },
            onDismiss = { showCreateAgent = false }
        )
    }

    // ── Memory Graph ──
    if (showMemoryGraph) {
        // The import and export actions close this panel before launching the system document
        // picker.
        MemoryGraphPanel(
            memoryGraph = chatState.memoryGraph,
            memoryEnabled = chatState.settings.memoryEnabled,
            onToggleMemory = { viewModel.toggleMemory() },
            onDeleteMemory = { id -> viewModel.deleteMemoryNode(id) },
            onAddManualMemory = { content, type -> viewModel.addManualMemory(content, type) },
            onImportMemory = {
                showMemoryGraph = false
                memoryFileLauncher.launch(arrayOf("application/json", "text/plain"))
            },
            onExportMemory = {
                showMemoryGraph = false
                memoryExportLauncher.launch("memory_graph.json")
            },
            onTriggerConsolidation = { viewModel.consolidateMemories() },
            onClearConsolidationResult = { viewModel.clearConsolidationResult() },
            isConsolidating = isConsolidating,
            consolidationResult = consolidationResult,
            onDismiss = { showMemoryGraph = false }
        )
    }

    // ── Conversation List ──
    if (showConversationList) {
        // Selecting or deleting a conversation is passed to the view model; the sheet's own
        // onDismiss handles closing.
        ConversationListSheet(
            conversations = chatState.conversations,
            currentConversationId = chatState.currentConversationId,
            onSelectConversation = { cid -> viewModel.selectConversation(cid) },
            onDeleteConversation = { cid -> viewModel.deleteConversation(cid) },
            onDismiss = { showConversationList = false }
        )
    }
}

// ── Helper: URI to Base64 ──
private suspend fun uriToBase64(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher and returns null if the stream cannot be opened or if any step
    // throws.
    try {
        val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext null
        // Decodes the image at full resolution before any scaling.
        val bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()

        // Resize if too large
        val maxDim = 1024
        // The ratio is the smaller of the two per-side factors, so the longer side becomes 1024
        // and the aspect ratio is kept. For example, 4000x3000 gives a ratio of 0.256 and an
        // output of 1024x768, while images with both sides at or under 1024 pass through
        // unchanged.
        val scaled = if (bitmap.width > maxDim || bitmap.height > maxDim) {
            val ratio = minOf(maxDim.toFloat() / bitmap.width, maxDim.toFloat() / bitmap.height)
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * ratio).toInt(),
                (bitmap.height * ratio).toInt(),
                true
            )
        } else bitmap

        val baos = ByteArrayOutputStream()
        // Re-encodes as JPEG at quality 80. JPEG has no alpha channel, so any transparency is
        // lost.
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        // NO_WRAP yields a single base64 string with no line breaks.
        Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }
}

// ── Helper: Parse memory file (JSON, or key:value / key=value lines) ──
private fun parseMemoryFile(content: String): List<ChatMemory> {
    // This list is shared by the JSON attempt and the line parser.
    val memories = mutableListOf<ChatMemory>()
    try {
        // Try JSON
        val trimmed = content.trim()
        // JSON is tried only when the trimmed text starts with a bracket or a brace. A lone object
        // is wrapped into a one-element array, so {"key":"a","value":"b"} yields one memory.
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
            val array = JSONArray(if (trimmed.startsWith("[")) trimmed else "[$trimmed]")
            for (i in 0 until array.length()) {
                // A non-object element makes getJSONObject throw, which abandons the whole JSON
                // attempt and falls back to the line parser.
                val obj = array.getJSONObject(i)
                // Missing fields default to empty, so any entry without both a key and a value is
                // skipped.
                val key = obj.optString("key", "")
                val value = obj.optString("value", "")
                if (key.isNotBlank() && value.isNotBlank()) {
                    memories.add(
                        ChatMemory(
                            key = key,
                            value = value,
                        )
                    )
                }
            }
            // Well-formed JSON always returns here, even with no usable entries, so the line
            // parser never runs on it.
            return memories
        }
    } catch (_: Exception) {
        // Entries taken before the JSON error go too; the line parser starts afresh
        memories.clear()
    }

    // Fall back to line-by-line key:value / key=value parsing
    val lines = content.lines().filter { it.isNotBlank() }
    // Blank lines were filtered out above. The line parser works on the original untrimmed
    // content.
    for (line in lines) {
        // A colon wins over an equals sign. For example, "a=b:c" splits on ":" into key "a=b" and
        // value "c".
        val sep = when {
            line.contains(":") -> ":"
            line.contains("=") -> "="
            else -> null
        }
        if (sep != null) {
            val parts = line.split(sep, limit = 2)
            if (parts.size == 2) {
                val key = parts[0].trim()
                val value = parts[1].trim()
                // Lines whose key or value is blank after trimming are skipped, and lines with
                // neither separator were ignored above.
                if (key.isNotBlank() && value.isNotBlank()) {
                    memories.add(
                        ChatMemory(
                            key = key,
                            value = value,
                        )
                    )
                }
            }
        }
    }

    return memories
}

// ── Helper: Resolve model display name ──
private fun resolveModelDisplayName(chatState: ChatState, appSettings: AppSettings, isAutoMode: Boolean = false): String {
    // The suffix is appended to every label except the one shown when no model is configured.
    val autoSuffix = if (isAutoMode) " [自动]" else ""
    // The conversation's own provider and model take precedence over the global selection.
    val providerId = chatState.currentConversation?.providerId ?: chatState.settings.selectedProviderId
    val modelId = chatState.currentConversation?.modelId ?: chatState.settings.selectedModelId

    if (providerId != null) {
        // The lookup ignores the enabled flag, so a provider that has since been disabled is still
        // shown.
        val provider = appSettings.providers.find { it.id == providerId }
        if (provider != null) {
            // A null or blank model id falls back to the provider's default chatModel.
            val model = modelId?.takeIf { it.isNotBlank() } ?: provider.chatModel
            return "${provider.name} / $model$autoSuffix"
        }
    }

    // Fallback to first enabled provider
    val fallback = appSettings.providers.firstOrNull { it.enabled }
    return if (fallback != null) {
        "${fallback.name} / ${fallback.chatModel}$autoSuffix"
    } else {
        "未配置模型"
    }
}
