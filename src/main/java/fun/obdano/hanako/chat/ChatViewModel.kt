/*
 * Backs the chat screen: it turns user input into streamed LLM replies, stores them, and keeps a
 * graph of remembered facts about the user. sendMessage saves the user message, picks a provider
 * and model (the conversation's first, then the global settings), builds a system prompt from the
 * agent, the current date and week, the tool list and top memories, and hands off to runAgentLoop,
 * which streams replies and runs registry tools until the model stops asking for them. The reply
 * and any tool log are saved and the conversation metadata is updated. When memory is on, a
 * second, non-streaming LLM call then extracts memory nodes, which are linked to existing ones by
 * word-overlap similarity. Going past 50 nodes starts consolidateMemories, which runs at most once
 * per 5 seconds.
 */
package `fun`.obdano.hanako.chat

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import `fun`.obdano.hanako.HanakoApplication
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.data.ModelProviderConfig
import `fun`.obdano.hanako.network.LlmEvent
import `fun`.obdano.hanako.timetable.data.TimetableStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * System prompt for the memory-extraction call. It asks for nothing but a JSON array of
 * content/type/confidence objects, or [] when nothing is worth keeping.
 * parseMemoryExtractionResult reads that array, and it passes each type string to
 * MemoryNodeType.valueOf, so the type names listed here must match that enum's constant names
 * exactly or the node falls back to FACTUAL_INFO.
 */
private const val EXTRACTION_SYSTEM_PROMPT = """
你是一个记忆提取助手。分析以下对话内容，提取值得长期记住的信息。

返回一个 JSON 数组，每个元素代表一条记忆，格式如下：
[
  {
    "content": "简明扼要的记忆内容描述",
    "type": "USER_PREFERENCE|FACTUAL_INFO|TOPIC|TODO|RELATIONSHIP",
    "confidence": 0.0-1.0
  }
]

规则：
- 只提取明确陈述或强烈暗示的信息
- 忽略临时性的、一次性的信息
- 每条记忆应独立且完整，不依赖上下文即可理解
- 如果对话中没有值得记住的信息，返回空数组 []
- type 定义：
  * USER_PREFERENCE: 用户的偏好、习惯、喜好
  * FACTUAL_INFO: 关于用户的事实（姓名、职业、地点等）
  * TOPIC: 用户关注的话题或领域
  * TODO: 用户提到的目标、计划、待办事项
  * RELATIONSHIP: 用户提到的其他人或关系

只返回 JSON，不要其他内容。"""

/**
 * Android view model whose coroutine work all runs in viewModelScope. It exposes read-only
 * StateFlows backed by private or internal MutableStateFlows that the methods below write.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Wall-clock time in milliseconds of the last consolidation run that passed the 5-second check
     * in consolidateMemories. At 0, the first call always proceeds.
     */
    private var lastConsolidationTime = 0L

    /**
     * The cast requires the Application to be HanakoApplication, otherwise construction throws
     * ClassCastException.
     */
    private val container = (application as HanakoApplication).container

    /**
     * Single source of conversation, agent, settings and memory state. chatState below mirrors its
     * flow, and every write goes through it.
     */
    internal val repository = ChatRepository(ChatStore(application))
    internal val chatService = ChatService(container.networkClientProvider)

    internal val authRepository = AuthRepository.getInstance(application)

    /**
     * chatStateProvider is a lambda, so it reads chatState only when a tool runs. chatState is
     * initialised further down, which is why a direct value could not be passed here.
     */
    internal val appFunctionRegistry: AppFunctionRegistry = AppFunctionRegistry(
        context = application,
        timetableStore = TimetableStore(application),
        authRepository = authRepository,
        settingsRepository = container.settingsRepository,
        chatStateProvider = { chatState.value },
    )

    private val settingsRepository = container.settingsRepository

    /**
     * WhileSubscribed(5_000) keeps the upstream alive for 5 seconds after the last collector
     * leaves. The value is null until the first avatar URL arrives.
     */
    val userAvatarUrl: StateFlow<String?> = AvatarUrlFlow(authRepository.currentUser)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Until a collector starts sharing, value is the default ChatState(), not the repository's
     * state. That is why code that needs the stored state right away reads
     * repository.chatState.first() instead.
     */
    val chatState: StateFlow<ChatState> = repository.chatState
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChatState())

    val appSettings: StateFlow<AppSettings> = settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppSettings())

    /**
     * Text shown while a reply is in progress: the round's accumulated text or a tool display
     * line. It is reset to "" before a send, after the reply is saved and on failure.
     */
    internal val _streamingText = MutableStateFlow("")
    val streamingText: StateFlow<String> = _streamingText.asStateFlow()

    /**
     * Gate for sendMessage. A call made while this is true is ignored.
     */
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * True while autoGenerateMemoryFromLLM runs. It is set and cleared inside that method's
     * try/finally.
     */
    private val _isGeneratingMemory = MutableStateFlow(false)
    val isGeneratingMemory: StateFlow<Boolean> = _isGeneratingMemory.asStateFlow()

    private val _isConsolidating = MutableStateFlow(false)
    val isConsolidating: StateFlow<Boolean> = _isConsolidating.asStateFlow()

    /**
     * Counts from the last finished consolidation. It is null while one runs and after
     * clearConsolidationResult.
     */
    private val _consolidationResult = MutableStateFlow<MemoryConsolidationResult?>(null)
    val consolidationResult: StateFlow<MemoryConsolidationResult?> = _consolidationResult.asStateFlow()

    /**
     * ignoreUnknownKeys lets extra fields in the model's JSON pass without errors. The same
     * instance also encodes the memory export.
     */
    private val jsonParser = Json { ignoreUnknownKeys = true }

    /**
     * Uses the global agent, provider and model selections, not those of the current conversation.
     */
    fun createNewConversation() {
        viewModelScope.launch {
            val settings = chatState.value.settings
            repository.createConversation(
                agentId = settings.selectedAgentId,
                providerId = settings.selectedProviderId,
                modelId = settings.selectedModelId,
            )
        }
    }

    fun selectConversation(conversationId: String) {
        viewModelScope.launch {
            repository.setCurrentConversation(conversationId)
        }
    }

    fun deleteConversation(conversationId: String) {
        viewModelScope.launch {
            repository.deleteConversation(conversationId)
        }
    }

    /**
     * Ignores input with neither text nor images. conversationId is captured before launching, so
     * both the user and the assistant message go to that conversation even if the selection
     * changes during streaming.
     */
    fun sendMessage(text: String, imagesBase64: List<String> = emptyList(), isAutoMode: Boolean = false) {
        if (text.isBlank() && imagesBase64.isEmpty()) return
        if (_isLoading.value) return

        // A snapshot taken before the user message is stored. Its history therefore lacks the new
        // message, which is why that message is appended by hand further down.
        var currentState = chatState.value
        val conversationId = currentState.currentConversationId

        viewModelScope.launch {
            // Sent with the vision model when auto mode switched to it for the images.
            if (switchToVisionModel(isAutoMode, imagesBase64)) currentState = repository.chatState.first()
            // Add user message
            repository.addMessage(
                role = ChatMessageRole.USER,
                content = text,
                conversationId = conversationId,
                images = imagesBase64,
            )

            // Resolve agent
            val agent = currentState.currentAgent
            // A provider with a blank apiBase counts as unconfigured. This return, like the model
            // check below, happens after the user message is already saved and before isLoading is
            // set, so the message stays with no reply.
            val provider = resolveProvider(currentState)
            if (provider == null || provider.apiBase.isBlank()) {
                _errorMessage.value = "请先在设置中配置模型厂商"
                return@launch
            }

            // resolveModel falls back to provider.chatModel, so a blank result means that field is
            // blank too.
            val model = resolveModel(currentState, provider)
            if (model.isBlank()) {
                _errorMessage.value = "请先选择一个模型"
                return@launch
            }

            // Set only now, after the message is stored and the provider and model checks pass.
            // The finally block below clears it on every exit from the try.
            _isLoading.value = true
            _errorMessage.value = null
            _streamingText.value = ""

            try {
                // Suspends because it reads fresh timetable data to add the current week.
                val systemPrompt = buildSystemPrompt(currentState)

                // Build message list: system + history + new user message
                val allMessages = mutableListOf<ChatMessage>()

                // Add conversation history
                val conv = currentState.currentConversation
                // A null current conversation leaves only the new user message, so the request
                // carries no history.
                if (conv != null) {
                    allMessages.addAll(conv.messages)
                }

                // Add new user message
                allMessages.add(
                    ChatMessage(
                        role = ChatMessageRole.USER,
                        content = text,
                        imageBase64List = imagesBase64,
                    )
                )

                // Run agent loop (with tool support)
                val trustAll = appSettings.value.trustAllHttpsCertificates
                // May be null. It is passed as is to the streaming call.
                val authToken = authRepository.getToken()
                // onTextDelta receives the whole text of the round so far, so assigning it
                // replaces the display. Tool calls and results overwrite it with a single
                // formatted line each.
                val loopResult = runAgentLoop(
                    provider = provider,
                    model = model,
                    systemPrompt = systemPrompt,
                    initialMessages = allMessages,
                    trustAllHttpsCertificates = trustAll,
                    authToken = authToken,
                    onTextDelta = { delta -> _streamingText.value = delta },
                    onToolCall = { tc -> _streamingText.value = ChatService.formatToolCallDisplay(tc) },
                    onToolResult = { toolName, result -> _streamingText.value = ChatService.formatToolCallDisplay(toolName, result) },
                )

                // Save assistant message (append tool logs)
                val assistantContent = if (loopResult.toolLog.isNotEmpty()) {
                    // The prefix puts the log on the line after the reply. Example: text "Hi" and
                    // log ["A", "B"] give "Hi\nA\nB".
                    loopResult.text + loopResult.toolLog.joinToString("\n", "\n", "")
                } else {
                    loopResult.text
                }
                // The stored reply records which provider, model and agent produced it. agent
                // comes from the snapshot, so it may be null.
                repository.addMessage(
                    role = ChatMessageRole.ASSISTANT,
                    content = assistantContent,
                    conversationId = conversationId,
                    providerId = provider.id,
                    modelId = model,
                    agentId = agent?.id,
                )

                // Cleared only after saving, so the UI switches from the streamed text to the
                // stored message without a blank gap.
                _streamingText.value = ""

                // Auto-update conversation metadata
                val summary = generateSummary(allMessages)
                // The count is history plus the new user message plus the reply. Example: 4
                // earlier messages make allMessages 5 long, so 6 is stored. The summary is taken
                // from the first user message in that list.
                repository.updateConversationMetadata(
                    summary = summary,
                    messageCount = allMessages.size + 1,
                    conversationId = conversationId,
                )

                // LLM-based automatic memory generation
                val updatedState = chatState.value
                // Reread after both saves so memory extraction sees the stored messages. If there
                // is no current conversation, the locally built list is used instead.
                if (updatedState.settings.memoryEnabled) {
                    autoGenerateMemoryFromLLM(
                        conversationMessages = updatedState.currentConversation?.messages ?: allMessages,
                        conversationId = conversationId,
                    )
                }
            } catch (e: Exception) {
                // Cancellation (the view model was cleared) is no failure to show
                if (e is CancellationException) throw e
                // Shows e.message to the user and drops any partial streamed text. Nothing is
                // saved for the assistant.
                Log.e("ChatViewModel", "发送消息失败", e)
                _errorMessage.value = "发送失败: ${e.message}"
                _streamingText.value = ""
            } finally {
                // Runs on success, failure and cancellation alike, so the send gate always
                // reopens.
                _isLoading.value = false
            }
        }
    }

    /** Text of the last round plus one log line for every tool that ran. */
    data class AgentLoopResult(val text: String, val toolLog: List<String>)

    /**
     * Streams a reply; while the model asks for tools runs them and streams again with their
     * results. The last of the [MAX_TOOL_ROUNDS] rounds offers no tools, so it ends in a reply.
     * onTextDelta gets the round's whole text so far.
     */
    private suspend fun runAgentLoop(
        provider: ModelProviderConfig,
        model: String,
        systemPrompt: String,
        initialMessages: List<ChatMessage>,
        trustAllHttpsCertificates: Boolean,
        authToken: String?,
        onTextDelta: (String) -> Unit,
        onToolCall: (ToolCallInfo) -> Unit,
        onToolResult: (String, String) -> Unit,
    ): AgentLoopResult {
        /**
         * A copy, so the caller's list is untouched. Each round appends an assistant tool-call
         * message and one TOOL_RESULT message per call, so later rounds see everything run so far.
         */
        val messages = initialMessages.toMutableList()
        val toolLog = mutableListOf<String>()
        var text = ""
        /**
         * With MAX_TOOL_ROUNDS = 5, rounds 1–4 offer tools and round 5 gets null for tools. At
         * most four rounds of tool calls therefore happen before a plain reply.
         */
        for (round in 1..MAX_TOOL_ROUNDS) {
            // Fresh per round. Text from earlier rounds is not kept, so only the last round's text
            // is returned.
            val accumulator = StringBuilder()
            val toolCalls = mutableListOf<ToolCallInfo>()
            // Arguments are positional, so their order must match the stream signature: provider,
            // model, system prompt, messages, certificate flag, tools, token.
            chatService.stream(
                provider, model, systemPrompt, messages, trustAllHttpsCertificates,
                appFunctionRegistry.tools.takeIf { round < MAX_TOOL_ROUNDS }, authToken,
            ).collect { event ->
                when (event) {
                    is LlmEvent.TextDelta -> {
                        // Accumulates the deltas and reports the full string each time, not just
                        // the new piece.
                        accumulator.append(event.text)
                        onTextDelta(accumulator.toString())
                    }
                    is LlmEvent.ToolCall -> ToolCallInfo(event.id, event.name, event.arguments).also {
                        // Calls are only gathered while streaming. They all run after the stream
                        // of this round completes.
                        toolCalls.add(it)
                        onToolCall(it)
                    }
                    else -> Unit
                }
            }
            // Holds the latest round's text. After a final round it is the reply the caller saves.
            text = accumulator.toString()
            // A round with no tool calls is the answer, so the loop stops here.
            if (toolCalls.isEmpty()) break
            // A blank content is replaced with one "[调用工具: name]" line per call. Example: calls
            // named a and b give two such lines joined by a newline.
            messages.add(
                ChatMessage(
                    role = ChatMessageRole.ASSISTANT,
                    content = text.ifBlank { toolCalls.joinToString("\n") { "[调用工具: ${it.name}]" } },
                    toolCalls = toolCalls,
                )
            )
            // Calls run one after another in the order the model sent them.
            for (call in toolCalls) {
                // A failing tool becomes an error string, so every call still gets a result.
                val result = try {
                    // The registry produces the text result that is sent back to the model.
                    appFunctionRegistry.execute(call.name, call.arguments)
                } catch (e: Exception) {
                    "工具执行错误: ${e.message}"
                }
                // Tools that change app state are also applied here after the registry call. A
                // failure there is only logged, and the registry's result is still reported.
                try {
                    executeToolSideEffect(call.name, call.arguments)
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "工具 ${call.name} 副作用执行失败", e)
                }
                // Updates the live display with this tool's result before the next call runs.
                onToolResult(call.name, result)
                // Every executed call adds one log line, including failed ones, whose result is
                // the error string.
                toolLog.add(ChatService.formatToolCallDisplay(call.name, result))
                // toolCallId links this result to the assistant message's call in the next
                // request.
                messages.add(
                    ChatMessage(role = ChatMessageRole.TOOL_RESULT, content = result, toolCallId = call.id, toolName = call.name)
                )
            }
        }
        return AgentLoopResult(text, toolLog)
    }

    /** Names a conversation still titled "新对话" after its summary. */
    internal suspend fun generateConversationTitle(conversationId: String) {
        // Reads the repository flow directly, so it works even when chatState has no collector. An
        // unknown id does nothing.
        val conv = repository.chatState.first().conversations.find { it.id == conversationId } ?: return
        // Only conversations still bearing the default title are renamed, so a title set any other
        // way is kept.
        if (conv.title != "新对话") return
        // generateSummary can return up to 53 characters. The title keeps the first 20.
        val title = generateSummary(conv.messages).take(20)
        repository.update { state ->
            state.copy(conversations = state.conversations.map { if (it.id == conversationId) it.copy(title = title) else it })
        }
    }

    internal suspend fun extractMemories(conversationId: String) = generateMemoryFromConversation(conversationId)

    /** Writes [exportMemoryGraph] to the chosen document; false when it cannot be written. */
    suspend fun exportMemoriesToUri(uri: Uri, context: Context): Boolean = withContext(Dispatchers.IO) {
        // Returns true only when an output stream was opened and written. A null stream gives
        // false, and runCatching turns any exception into false.
        runCatching {
            context.contentResolver.openOutputStream(uri)?.use { it.write(exportMemoryGraph().toByteArray()) } != null
        }.getOrDefault(false)
    }

    /**
     * Changes the global choice only. resolveProvider prefers a conversation's own providerId, so
     * a conversation that has one keeps using it.
     */
    fun selectProvider(providerId: String) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(selectedProviderId = providerId) }
        }
    }

    /**
     * Changes the global choice only. A conversation with its own modelId keeps it (see
     * resolveModel).
     */
    fun selectModel(modelId: String) {
        viewModelScope.launch {
            repository.updateSettings { it.copy(selectedModelId = modelId) }
        }
    }

    fun selectAgent(agentId: String?) {
        viewModelScope.launch {
            repository.selectAgent(agentId)
        }
    }

    fun createAgent(name: String, systemPrompt: String, avatarEmoji: String = "🤖") {
        viewModelScope.launch {
            repository.createAgent(name, systemPrompt, avatarEmoji)
        }
    }

    fun updateAgent(agent: ChatAgent) {
        viewModelScope.launch {
            repository.updateAgent(agent)
        }
    }

    fun deleteAgent(agentId: String) {
        viewModelScope.launch {
            repository.deleteAgent(agentId)
        }
    }

    fun setAgentForConversation(conversationId: String, agentId: String) {
        viewModelScope.launch {
            repository.setAgentForConversation(conversationId, agentId)
        }
    }

    /** 更新会话使用的提供商 */
    fun updateConversationProvider(conversationId: String, providerId: String) {
        viewModelScope.launch {
            repository.updateConversationProvider(conversationId, providerId)
        }
    }

    /** 更新会话使用的模型 */
    fun updateConversationModel(conversationId: String, modelId: String) {
        viewModelScope.launch {
            repository.updateConversationModel(conversationId, modelId)
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // 记忆系统 - LLM自动记忆生成
    // ═══════════════════════════════════════════════════════════════════════════════

    internal suspend fun autoGenerateMemoryFromLLM(
        conversationMessages: List<ChatMessage>,
        conversationId: String?,
    ) {
        // The flag is set inside the try, so the finally clears it even on the early returns
        // below.
        try {
            _isGeneratingMemory.value = true

            val currentState = chatState.value
            // With no usable provider, extraction is skipped without setting an error message.
            val provider = resolveProvider(currentState) ?: return
            // The return inside ifBlank leaves the whole function, not just the lambda.
            val model = resolveModel(currentState, provider).ifBlank { return }
            val trustAll = appSettings.value.trustAllHttpsCertificates

            // 构建记忆提取提示词
            val extractionPrompt = buildMemoryExtractionPrompt(
                conversationMessages = conversationMessages,
                existingGraph = currentState.memoryGraph,
            )

            // The extraction request is a single user message holding the formatted conversation.
            // No chat history is sent alongside it.
            val memoryMessages = listOf(
                ChatMessage(
                    role = ChatMessageRole.USER,
                    content = extractionPrompt,
                )
            )

            val token = authRepository.getToken()
            // A non-streaming call that offers no tools. It uses its own system prompt instead of
            // the agent's.
            val result = chatService.callLlm(
                provider = provider,
                model = model,
                systemPrompt = EXTRACTION_SYSTEM_PROMPT,
                messages = memoryMessages,
                trustAllHttpsCertificates = trustAll,
                token = token,
            )

            // 解析生成的记忆
            val newNodes = parseMemoryExtractionResult(result)
            // An empty or unparsable reply ends here without touching the graph.
            if (newNodes.isEmpty()) return
            // 查找相关边
            val newEdges = findRelatedEdges(newNodes, currentState.memoryGraph)
            // 保存到记忆图
            repository.addMemoryNodes(newNodes, newEdges)

            // 记忆超过50条时自动整理
            val nodeCount = chatState.value.memoryGraph.nodes.size
            // Uses the count after the new nodes are stored, so the 51st node triggers it.
            // consolidateMemories launches its own coroutine, so this does not wait for it, and it
            // may be skipped by that method's 5-second check.
            if (nodeCount > 50) {
                consolidateMemories()
            }
        } catch (e: Exception) {
            // Only logged, so a failed extraction never affects the reply sendMessage already
            // saved.
            Log.e("ChatViewModel", "LLM记忆生成失败", e)
            // 记忆生成失败不影响主流程，静默处理
        } finally {
            _isGeneratingMemory.value = false
        }
    }

    /**
     * Builds the user message for extraction: recent messages, then up to 30 existing memories to
     * discourage duplicates.
     */
    private fun buildMemoryExtractionPrompt(
        conversationMessages: List<ChatMessage>,
        existingGraph: MemoryGraph,
    ): String {
        // Any role other than USER, tool results included, is labelled as the assistant.
        val sb = StringBuilder()
        
        sb.appendLine("## 对话内容")
        // 只取最近10轮对话
        conversationMessages.takeLast(20).forEach { msg ->
            val role = if (msg.role == ChatMessageRole.USER) "用户" else "助手"
            // The last 20 messages are kept, each cut to its first 500 characters.
            sb.appendLine("[$role]: ${msg.content.take(500)}")
        }

        // The existing-memory section is left out entirely when the graph is empty.
        if (existingGraph.nodes.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("## 已有记忆（请避免重复）")
            // The 30 newest entries by list order are listed, each with its type name and content.
            existingGraph.nodes.takeLast(30).forEach { node ->
                sb.appendLine("- [${node.type}] ${node.content}")
            }
        }

        return sb.toString()
    }

    /**
     * Returns an empty list on any structural problem instead of throwing.
     */
    private fun parseMemoryExtractionResult(result: String): List<MemoryNode> {
        return try {
            // Strips Markdown code fences. Example: "```json\n[…]\n```" becomes "[…]".
            val cleanedResult = result.trim()
                .removePrefix("```json")
                .removePrefix("```")
                .removeSuffix("```")
                .trim()

            // Throws, and so returns an empty list, if the text is not a JSON array. A non-object
            // element also throws inside the mapping, which empties the whole result rather than
            // skipping that element.
            val jsonArray = jsonParser.parseToJsonElement(cleanedResult).jsonArray
            jsonArray.mapNotNull { element ->
                val obj = element.jsonObject
                // Elements without string content are skipped.
                val content = obj["content"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                // A missing or unknown type becomes FACTUAL_INFO.
                val type = runCatching {
                    val typeStr = obj["type"]?.jsonPrimitive?.contentOrNull ?: ""
                    MemoryNodeType.valueOf(typeStr)
                }.getOrElse { MemoryNodeType.FACTUAL_INFO }
                // A missing or non-numeric confidence defaults to 0.8.
                val confidence = obj["confidence"]?.jsonPrimitive?.floatOrNull ?: 0.8f

                MemoryNode(
                    content = content,
                    type = type,
                    confidence = confidence,
                )
            }
        } catch (e: Exception) {
            Log.e("ChatViewModel", "解析记忆提取结果失败", e)
            emptyList()
        }
    }

    /**
     * Links new nodes only to nodes already in the graph. Pairs of new nodes are not compared with
     * each other.
     */
    private fun findRelatedEdges(
        newNodes: List<MemoryNode>,
        existingGraph: MemoryGraph,
    ): List<MemoryEdge> {
        // 简单的相关性检测：基于内容相似度
        val edges = mutableListOf<MemoryEdge>()

        newNodes.forEach { newNode ->
            existingGraph.nodes.forEach { existingNode ->
                val similarity = calculateContentSimilarity(newNode.content, existingNode.content)
                // Above 0.5 Jaccard similarity, an edge is added from the existing node to the new
                // one, using the id the new node got when it was built during parsing.
                if (similarity > 0.5f) {
                    edges.add(MemoryEdge(
                        sourceNodeId = existingNode.id,
                        targetNodeId = newNode.id,
                        relation = "相关",
                    ))
                }
            }
        }

        return edges
    }

    /**
     * Jaccard similarity of the word sets, from 0 to 1. Example: "我 喜欢 猫" and "我 喜欢 狗" share 2 of
     * 4 distinct words, giving 0.5. Chinese text without spaces or punctuation forms a single
     * word, so such phrases match only when identical.
     */
    internal fun calculateContentSimilarity(a: String, b: String): Float {
        val wordsA = WORD_SPLIT_REGEX.split(a).toSet()
        val wordsB = WORD_SPLIT_REGEX.split(b).toSet()
        
        if (wordsA.isEmpty() || wordsB.isEmpty()) return 0f
        
        // Sets remove repeated words, so repetition does not raise the score.
        val intersection = wordsA.intersect(wordsB).size
        val union = wordsA.union(wordsB).size
        
        return if (union > 0) intersection.toFloat() / union else 0f
    }

    companion object {
        /**
         * Total streaming rounds per message, counting the final round that offers no tools.
         */
        private const val MAX_TOOL_ROUNDS = 5
        /**
         * Splits on runs of whitespace and ASCII or full-width commas, full stops, enumeration
         * commas, semicolons, and exclamation and question marks.
         */
        private val WORD_SPLIT_REGEX = Regex("[\\s,，。、；!！?？]+")
    }

    /**
     * Lets the UI dismiss the last result. The next consolidation also clears it when it starts.
     */
    fun clearConsolidationResult() {
        _consolidationResult.value = null
    }

    /**
     * 记忆整理算法
     * 1. 去重：找出相似或重复的记忆
     * 2. 关联：为相关记忆建立连接
     */
    fun consolidateMemories() {
        // viewModelScope runs on the main dispatcher, so the check and update of
        // lastConsolidationTime are not raced. Example: a run at 10000 ms blocks a call at 13000
        // ms, while a call at 15000 ms runs, since 5000 is not < 5000.
        viewModelScope.launch {
            // 防抖机制：防止短时间内多次触发
            val now = System.currentTimeMillis()
            if (now - lastConsolidationTime < 5000) {
                return@launch // 5秒内重复调用则忽略
            }
            lastConsolidationTime = now
            _isConsolidating.value = true
            _consolidationResult.value = null
            try {
                // The graph is read from this snapshot, and the computed result later replaces the
                // whole stored graph.
                val graph = chatState.value.memoryGraph
                val processedNodes = graph.nodes.toMutableList()
                val processedEdges = graph.edges.toMutableList()

                // 在后台线程执行耗时操作
                val result = withContext(Dispatchers.Default) {
                    // The merge runs on Dispatchers.Default so it stays off the main thread, and
                    // the result's node, edge and count fields feed the update below.
                    consolidateMemoryGraph(this@ChatViewModel, processedNodes, processedEdges)
                }

                // 回到主线程更新状态
                repository.updateMemoryGraph(
                    MemoryGraph(
                        nodes = result.nodes,
                        edges = result.edges
                    )
                )

                // nodesKept is the size of the node list after consolidation.
                _consolidationResult.value = MemoryConsolidationResult(
                    duplicatesMerged = result.duplicatesMerged,
                    edgesCreated = result.edgesCreated,
                    nodesRemoved = result.nodesRemoved,
                    nodesKept = result.nodes.size
                )
            } catch (e: Exception) {
                Log.e("ChatViewModel", "记忆整理失败", e)
                // 记忆整理失败不影响主流程，静默处理
            } finally {
                _isConsolidating.value = false
            }
        }
    }

    /**
     * 用于传递整理结果的临时数据类
     */
    data class ConsolidationData(
        val nodes: List<MemoryNode>,
        val edges: List<MemoryEdge>,
        val duplicatesMerged: Int,
        val edgesCreated: Int,
        val nodesRemoved: Int
    )

    /**
     * 另一种整理算法：相似度 > 0.7 的记忆并入先出现的节点，0.3–0.7 之间建立"相关话题"关联。
     */
    internal fun linkSimilarMemories(processedNodes: List<MemoryNode>, processedEdges: List<MemoryEdge>): ConsolidationData {
        /**
         * Counters are returned in ConsolidationData.
         */
        var duplicatesMerged = 0
        var edgesCreated = 0
        var nodesRemoved = 0

        // 1. 找出相似的记忆对并合并
        val nodeIdMapping = mutableMapOf<String, String>() // oldId -> keepId

        /**
         * Greedy grouping: a node already mapped is skipped both as a keeper and as a duplicate,
         * so every mapping points at a kept node. Example: B≈A at 0.8 and C≈B at 0.8 but C vs A at
         * 0.6 merges B into A, and C stays because B is never a keeper.
         */
        for (i in processedNodes.indices) {
            if (processedNodes[i].id in nodeIdMapping) continue
            
            for (j in (i + 1) until processedNodes.size) {
                if (processedNodes[j].id in nodeIdMapping) continue
                
                val similarity = calculateContentSimilarity(
                    processedNodes[i].content,
                    processedNodes[j].content
                )
                
                // Strictly above 0.7. A pair at exactly 0.7 is left to the linking pass below.
                if (similarity > 0.7f) {
                    // 相似度高，合并到第一个节点
                    nodeIdMapping[processedNodes[j].id] = processedNodes[i].id
                    duplicatesMerged++
                }
            }
        }

        // 2. 应用节点映射更新边
        val updatedEdges = processedEdges.map { edge ->
            edge.copy(
                sourceNodeId = nodeIdMapping[edge.sourceNodeId] ?: edge.sourceNodeId,
                targetNodeId = nodeIdMapping[edge.targetNodeId] ?: edge.targetNodeId,
            )
        }.distinctBy { "${it.sourceNodeId}->${it.targetNodeId}" }

        // 3. 移除重复节点
        val filteredNodes = processedNodes.filter { it.id !in nodeIdMapping.keys }

        // 4. 为相似记忆创建关联
        val relatedEdges = mutableListOf<MemoryEdge>()
        /**
         * Compares every pair of kept nodes. Pairs with similarity above 0.3 and at most 0.7 get a
         * "相关话题" edge unless an edge already joins them in either direction.
         */
        for (i in filteredNodes.indices) {
            for (j in (i + 1) until filteredNodes.size) {
                val similarity = calculateContentSimilarity(
                    filteredNodes[i].content,
                    filteredNodes[j].content
                )
                
                if (similarity > 0.3f && similarity <= 0.7f) {
                    // 中等相似度，建立关联
                    val edgeKey = "${filteredNodes[i].id}->${filteredNodes[j].id}"
                    val reverseKey = "${filteredNodes[j].id}->${filteredNodes[i].id}"
                    
                    // Includes edges added earlier in this pass, so one pair never gets two new
                    // edges.
                    val hasEdge = (updatedEdges + relatedEdges).any { 
                        "${it.sourceNodeId}->${it.targetNodeId}" == edgeKey ||
                        "${it.sourceNodeId}->${it.targetNodeId}" == reverseKey
                    }
                    
                    if (!hasEdge) {
                        relatedEdges.add(MemoryEdge(
                            sourceNodeId = filteredNodes[i].id,
                            targetNodeId = filteredNodes[j].id,
                            relation = "相关话题",
                        ))
                        edgesCreated++
                    }
                }
            }
        }

        /**
         * Returns the merged nodes, the redirected old edges with the new links, and the counts.
         */
        return ConsolidationData(
            nodes = filteredNodes,
            edges = updatedEdges + relatedEdges,
            duplicatesMerged = duplicatesMerged,
            edgesCreated = edgesCreated,
            nodesRemoved = nodesRemoved
        )
    }

    /**
     * The current conversation id may be null when none is selected.
     */
    fun addManualMemory(content: String, type: MemoryNodeType) {
        viewModelScope.launch {
            repository.addManualMemoryNode(
                content = content,
                type = type,
                sourceConversationId = chatState.value.currentConversationId,
            )
        }
    }

    fun deleteMemoryNode(nodeId: String) {
        viewModelScope.launch {
            repository.deleteMemoryNode(nodeId)
        }
    }

    /**
     * Encodes the chatState snapshot. While nothing collects chatState, that snapshot is the
     * default empty state.
     */
    fun exportMemoryGraph(): String {
        val graph = chatState.value.memoryGraph
        return jsonParser.encodeToString(MemoryGraph.serializer(), graph)
    }

    // Legacy compatibility
    @Deprecated("使用 addManualMemory 代替")
    fun addMemory(key: String, value: String) {
        viewModelScope.launch {
            repository.addMemory(key, value)
        }
    }

    @Deprecated("使用 deleteMemoryNode 代替")
    fun deleteMemory(memoryId: String) {
        viewModelScope.launch {
            repository.deleteMemory(memoryId)
        }
    }

    fun importMemories(memories: List<ChatMemory>) {
        viewModelScope.launch {
            repository.importMemories(memories)
        }
    }

    fun toggleMemory() {
        viewModelScope.launch {
            repository.toggleMemory()
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    // ── Helpers ───────────────────────────────────────────────────────

    internal fun resolveProvider(state: ChatState): ModelProviderConfig? {
        // Example: conversation providerId "p2" matches none of [p1 disabled, p3 enabled], so p3
        // is used. If none is enabled, the result is null and sendMessage asks for provider setup.
        val conv = state.currentConversation
        // The conversation's provider overrides the global selection. If the id matches no
        // configured provider, the first enabled one is used, as the screen's model name shows.
        val targetProviderId = conv?.providerId ?: state.settings.selectedProviderId
        return appSettings.value.providers.find { it.id == targetProviderId }
            ?: appSettings.value.providers.firstOrNull { it.enabled }
    }

    internal fun resolveModel(state: ChatState, provider: ModelProviderConfig): String {
        val conv = state.currentConversation
        // A conversation's modelId, even a blank one, wins over the global choice. Example:
        // modelId "" fails takeIf, so provider.chatModel is used, not settings.selectedModelId.
        return (conv?.modelId ?: state.settings.selectedModelId)
            ?.takeIf { it.isNotBlank() }
            ?: provider.chatModel
    }

    /**
     * Parts are joined by blank lines in this order: agent prompt, live time context, tool guide,
     * then memories when enabled.
     */
    internal suspend fun buildSystemPrompt(state: ChatState): String {
        val parts = mutableListOf<String>()

        // Agent system prompt
        state.currentAgent?.let { agent ->
            parts.add(agent.systemPrompt)
        }

        // 当前实时时间上下文（每次消息动态生成，确保 LLM 不引用对话历史中的旧时间）
        val now = LocalDateTime.now()
        // Date and time come from two separate clock reads.
        val today = LocalDate.now()
        val dayOfWeek = when (today.dayOfWeek) {
            DayOfWeek.MONDAY -> "星期一"
            DayOfWeek.TUESDAY -> "星期二"
            DayOfWeek.WEDNESDAY -> "星期三"
            DayOfWeek.THURSDAY -> "星期四"
            DayOfWeek.FRIDAY -> "星期五"
            DayOfWeek.SATURDAY -> "星期六"
            DayOfWeek.SUNDAY -> "星期日"
        }
        // ISO numbering, 1 for Monday to 7 for Sunday. The tool guide tells the model to pass this
        // number as day_of_week.
        val dayNumber = today.dayOfWeek.value
        // Opens its own TimetableStore on each call. Any failure, or no matching semester, simply
        // drops the week line.
        val currentWeek = try {
            val timetableStore = TimetableStore(getApplication())
            val freshData = timetableStore.getFreshData()
            freshData.semesters.find { it.id == freshData.currentSemesterId }?.currentWeek
        } catch (_: Exception) { null }

        // Rebuilt for every message so the model has the current time rather than values found in
        // older tool results.
        parts.add(buildString {
            appendLine("[当前实时上下文 - 请以此为准，不要使用对话历史中的旧数据]")
            appendLine("日期: ${today.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"))}")
            appendLine("时间: ${now.format(DateTimeFormatter.ofPattern("HH:mm:ss"))}")
            appendLine("星期: $dayOfWeek (数字: $dayNumber)")
            if (currentWeek != null) {
                appendLine("当前周次: 第${currentWeek}周")
            }
            appendLine("注意: 以上信息是实时生成的。对话历史中的工具返回结果可能已过时，请勿直接引用历史数据中的时间、周次等实时信息。")
        })

        // Tool system prompt
        parts.add(buildToolSystemPrompt())

        // Memory context (知识图谱格式)
        if (state.settings.memoryEnabled && state.memoryGraph.nodes.isNotEmpty()) {
            // The header and each memory line are separate parts, so the "\n\n" join puts a blank
            // line between entries.
            parts.add("\n[用户记忆信息]")
            val nowMillis = System.currentTimeMillis()
            // One week is 604,800,000 ms.
            val weekMs = 7 * 24 * 60 * 60 * 1000L
            // Score = confidence + 1 if created within the last week. Example: a 2-day-old node at
            // 0.3 scores 1.3 and outranks a month-old node at 0.9. The top 30 are kept.
            val recentNodes = state.memoryGraph.nodes
                .sortedByDescending { node ->
                    // 最近一周内的记忆优先，其次按置信度
                    val recencyBonus = if (nowMillis - node.createdAtMillis < weekMs) 1f else 0f
                    node.confidence + recencyBonus
                }
                .take(30)
            recentNodes.forEach { node ->
                parts.add("- [${node.type.toLabel()}] ${node.content}")
            }
        }

        return parts.joinToString("\n\n")
    }

    /**
     * Lists each registry tool with its parameters, then fixed usage rules. Those rules name tools
     * by literal string, so renaming a tool in the registry does not update them.
     */
    private fun buildToolSystemPrompt(): String = buildString {
        appendLine("## 可用工具")
        appendLine()
        appendLine("你可以使用以下工具来获取应用信息和执行操作。当用户请求涉及以下功能时，请主动调用对应的工具：")
        appendLine()
        appFunctionRegistry.tools.forEach { tool ->
            appendLine("### ${tool.name}")
            appendLine(tool.description)
            if (tool.params.isNotEmpty()) {
                appendLine("参数：")
                tool.params.forEach { p ->
                    appendLine("  - ${p.name} (${p.type}): ${p.description}")
                }
            } else {
                appendLine("无参数")
            }
            appendLine()
        }
        appendLine("使用规则（必须严格遵守）：")
        appendLine("【铁律】对话历史中的工具调用结果是历史快照，绝对不能直接引用历史工具结果中的时间、课程表、周次等实时数据！")
        appendLine("【铁律】每当用户询问与时间、日期、星期、当前周次相关的任何问题，必须调用 get_current_time 或 get_current_semester 获取最新数据。")
        appendLine("【铁律】每当用户询问课程安排、今天有什么课、明天有什么课，必须调用 get_timetable 或 get_timetable_by_weekday 获取最新课程数据。")
        appendLine("【铁律】回答中涉及周次信息时（如'第几周'），必须使用 get_current_semester 返回的 currentWeek 字段，不要猜测。")
        appendLine("【铁律】回答中涉及星期几时，请使用系统提示词中提供的当前星期信息（如'星期三(数字: 3)'），然后调用 get_timetable_by_weekday(day_of_week=3) 获取当天课程。")
        appendLine("【铁律】工具返回的课程信息中已包含实际钟点时间（如'10:10-12:00'），请直接引用工具返回的时间，绝对不要自行将节次转换为时间。如果工具返回中没有时间信息，则如实告知用户该时间段的课程，不要猜测具体时间。")
        appendLine("- 当用户询问课程表、明天有什么课、课程安排等时，调用 get_timetable 或 get_timetable_by_weekday")
        appendLine("- 当用户询问当前时间、日期、星期几时，调用 get_current_time（不要使用历史记录中的旧时间）")
        appendLine("- 当用户询问现在第几周、当前周次时，调用 get_current_semester（不要使用历史记录中的旧周次）")
        appendLine("- 当用户询问登录状态、用户信息时，调用 get_user_profile 或 get_login_status")
        appendLine("- 当用户询问应用信息、版本号、设备信息时，调用 get_app_info")
        appendLine("- 当用户要求查看对话历史时，调用 get_conversation_list")
        appendLine("- 当用户要求查看记忆时，调用 get_memory_list 或 get_memory_stats")
        appendLine("- 当用户要求创建新对话时，调用 create_new_conversation")
        appendLine("- 当用户要求切换智能体时，先调用 list_agents 获取列表，再调用 switch_agent")
        appendLine("- 当用户要求添加记忆时，调用 add_memory")
        appendLine("- 当用户要求删除记忆时，调用 delete_memory")
        appendLine("- 工具调用结果会自动返回给你，请根据结果为用户生成自然语言回复")
        appendLine("- 如果一次调用不能满足需求，可以连续调用多个工具")
        appendLine("- 请使用中文回复用户")
        appendLine("- 回复中涉及时间/日期/周次信息时，必须使用本次工具调用返回的最新数据，绝对不要使用对话历史中的旧数据")
    }

    /**
     * Derived from the first user message. Up to 30 characters it is returned whole. Otherwise the
     * first 50 characters are cut after the last punctuation mark when its index is above 5, or
     * else get "..." appended.
     */
    internal fun generateSummary(messages: List<ChatMessage>): String {
        val userMessages = messages.filter { it.role == ChatMessageRole.USER }
        if (userMessages.isEmpty()) return "新对话"
        val firstMsg = userMessages.first().content
        return if (firstMsg.length <= 30) {
            firstMsg
        } else {
            // Example: a 40-character message with no punctuation returns all 40 characters plus
            // "...". One with '，' at index 12 returns the first 13 characters.
            val truncated = firstMsg.take(50)
            val lastPunctuation = maxOf(
                truncated.lastIndexOf('。'),
                truncated.lastIndexOf('？'),
                truncated.lastIndexOf('！'),
                truncated.lastIndexOf('.'),
                truncated.lastIndexOf('?'),
                truncated.lastIndexOf('!'),
                truncated.lastIndexOf('，'),
                truncated.lastIndexOf(',')
            )
            if (lastPunctuation > 5) truncated.take(lastPunctuation + 1)
            else truncated + "..."
        }
    }

    /**
     * 执行工具副作用（会修改应用状态，而非仅返回数据）。
     * 只需实现真正需要修改数据存储的工具，其他的返回数据由 AppFunctionRegistry 处理。
     */
    internal suspend fun executeToolSideEffect(toolName: String, arguments: JsonObject) {
        // Runs after the registry has produced a tool's result. Unknown tool names do nothing, and
        // a missing required argument returns silently.
        when (toolName) {
            "create_new_conversation" -> {
                val state = chatState.value
                // Uses the global selections, as createNewConversation does.
                repository.createConversation(
                    agentId = state.settings.selectedAgentId,
                    providerId = state.settings.selectedProviderId,
                    modelId = state.settings.selectedModelId,
                )
            }
            "switch_agent" -> {
                // The agent becomes the global selection and, if a conversation is open, that
                // conversation's agent.
                val agentId = arguments["agent_id"]?.jsonPrimitive?.contentOrNull ?: return
                repository.selectAgent(agentId)
                chatState.value.currentConversation?.let { conv ->
                    repository.setAgentForConversation(conv.id, agentId)
                }
            }
            "add_memory" -> {
                val content = arguments["content"]?.jsonPrimitive?.contentOrNull ?: return
                // A missing or unknown type falls back to FACTUAL_INFO, as the extraction parser
                // does.
                val typeStr = arguments["type"]?.jsonPrimitive?.contentOrNull ?: "FACTUAL_INFO"
                val type = try {
                    MemoryNodeType.valueOf(typeStr)
                } catch (e: Exception) {
                    MemoryNodeType.FACTUAL_INFO
                }
                repository.addManualMemoryNode(
                    content = content,
                    type = type,
                    sourceConversationId = chatState.value.currentConversationId,
                )
            }
            "delete_memory" -> {
                // The id is passed through unchecked.
                val memoryId = arguments["memory_id"]?.jsonPrimitive?.contentOrNull ?: return
                repository.deleteMemoryNode(memoryId)
            }
        }
    }
}
