/*
 * Sends a user message and runs a streamed model reply with up to five tool-calling requests.
 * sendMessageRun makes sure a conversation exists, may switch to the vision model through
 * switchToVisionModel, stores the user message, then checks the conversation, provider and model
 * before streaming. Each round streams text into _streamingText and gathers tool calls. A round
 * with calls adds an assistant message and one tool result per call to a local list for the next
 * request; a round without calls stores the reply and ends the loop. Title generation, memory
 * extraction and consolidation follow, and _isLoading and _streamingText are cleared in finally.
 */
package `fun`.obdano.hanako.chat

import android.util.Log

import androidx.lifecycle.viewModelScope
import `fun`.obdano.hanako.network.LlmEvent

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Auto mode with images switches the chat's selection and the current conversation to the
 * configured vision model; true when it switched.
 */
internal suspend fun ChatViewModel.switchToVisionModel(isAutoMode: Boolean, imagesBase64: List<String>): Boolean {
    // Auto mode with images switches to the configured vision model
    if (isAutoMode && imagesBase64.isNotEmpty()) {
        // Both a provider id and a non-blank model are needed; otherwise nothing is written and
        // false is returned.
        val sel = appSettings.value.visionModelSelection
        if (sel.providerId != null && sel.model.isNotBlank()) {
            repository.updateSettings { it.copy(selectedModelId = sel.model, selectedProviderId = sel.providerId) }
            chatState.value.currentConversation?.let {
                repository.updateConversationProvider(it.id, sel.providerId)
                repository.updateConversationModel(it.id, sel.model)
            }
            return true
        }
    }
    return false
}

internal suspend fun ChatViewModel.sendMessageRun(
    conversationId: String?,
    state: ChatState,
    isAutoMode: Boolean,
    imagesBase64: List<String>,
    text: String,
) {
    val tag = "ChatViewModel"
    var cid = conversationId
    // A null id, or one missing from the passed snapshot's conversations, creates a new
    // conversation from the snapshot's selected agent, provider and model.
    if (cid == null || state.conversations.none { it.id == cid!! }) {
        cid = repository.createConversation(
            agentId = state.settings.selectedAgentId,
            providerId = state.settings.selectedProviderId,
            modelId = state.settings.selectedModelId,
        )
    }

    // The returned flag is ignored; only the stored selection matters to what follows.
    switchToVisionModel(isAutoMode, imagesBase64)

    val userMsg = ChatMessage(
        role = ChatMessageRole.USER,
        content = text,
        imageBase64List = imagesBase64,
    )
    // cid is non-null here, since it was either given or just created.
    repository.addMessage(cid!!, userMsg)

    // Each early return below clears _isLoading itself, and finally clears it again.
    _isLoading.value = true
    _streamingText.value = ""
    _errorMessage.value = null

    try {
        // Read again instead of using the state parameter, which predates the new conversation,
        // the vision switch and the user message.
        val updatedState = chatState.value
        val conv = updatedState.conversations.find { it.id == cid!! }
        if (conv == null) {
            _errorMessage.value = "会话不存在"
            _isLoading.value = false
            return
        }

        val provider = resolveProvider(updatedState)
        if (provider == null) {
            _errorMessage.value = "请先在设置中配置模型提供方"
            _isLoading.value = false
            return
        }

        val model = resolveModel(updatedState, provider)
        if (model.isBlank()) {
            _errorMessage.value = "请选择模型"
            _isLoading.value = false
            return
        }

        val systemPrompt = buildSystemPrompt(updatedState)

        // Tool calling loop (max 5 rounds)
        val currentMessages = conv.messages.toMutableList()
        // currentMessages is a local copy: assistant tool-call messages and tool results go only
        // there and to the model. The repository gets just the user message and the final reply.
        val maxRounds = 5
        val trustAll = appSettings.value.trustAllHttpsCertificates
        var round = 0
        var finalText = ""
        // Only decides whether an empty final reply gets the warning logs.
        var hasToolCallsEver = false

        // The round counter advances only on rounds with tool calls, so at most five stream
        // requests are made. The last one offers no tools, so it ends in a reply to store.
        while (round < maxRounds) {
            val accumulator = StringBuilder()
            // Each entry is (name, id, arguments)
            val toolCalls = mutableListOf<Triple<String, String, JsonObject>>()

            Log.d(tag, "--- 工具调用轮次 ${round + 1}/$maxRounds, 消息数=${currentMessages.size}")
            Log.d(
                tag,
                "系统提示词长度=${systemPrompt.length}, 工具数=${appFunctionRegistry.tools.size}, provider=${provider.kind}",
            )
            // Tools are offered only while round < 4; after four tool rounds round is 4 and null
            // is passed.
            chatService.stream(
                provider,
                model,
                systemPrompt,
                currentMessages,
                trustAll,
                appFunctionRegistry.tools.takeIf { round < maxRounds - 1 },
                authRepository.getToken(),
            ).collect { event ->
                when (event) {
                    is LlmEvent.TextDelta -> {
                        accumulator.append(event.text)
                        // Each delta republishes the whole accumulated text, so the UI shows
                        // growing text rather than fragments.
                        _streamingText.value = accumulator.toString()
                    }
                    is LlmEvent.ToolCall -> toolCalls.add(Triple(event.name, event.id, event.arguments))
                    else -> Unit
                }
            }

            // Holds only this round's text; earlier rounds' text lives in the assistant messages
            // of currentMessages.
            finalText = accumulator.toString()
            Log.d(tag, "轮次结束: 文本长度=${finalText.length}, 工具调用数=${toolCalls.size}")
            if (finalText.isNotBlank()) Log.d(tag, "模型回复摘要: ${finalText.take(200)}")

            if (toolCalls.isEmpty()) {
                // No tool calls: store the final reply and stop
                if (finalText.isBlank() && !hasToolCallsEver) {
                    Log.w(tag, "模型返回空文本且无工具调用！provider=${provider.kind} model=$model")
                    Log.w(tag, "可能原因: 1)模型不支持function calling 2)reasoning_content未正确提取 3)API返回异常")
                }
                // A blank reply is replaced by a fixed apology, so a message is still stored when
                // the loop ends here.
                val replyContent = if (finalText.isBlank()) "抱歉，我无法处理这个请求。" else finalText
                repository.addMessage(
                    cid!!,
                    ChatMessage(role = ChatMessageRole.ASSISTANT, content = replyContent),
                )
                _streamingText.value = ""
                break
            }

            // Record the assistant's tool calls, run each tool and feed the results into the next round
            round++
            hasToolCallsEver = true
            Log.d(tag, "第${round}轮工具调用，共${toolCalls.size}个")
            val toolCallInfos = toolCalls.map { (name, id, args) -> ToolCallInfo(id, name, args) }
            // Blank text on a tool round becomes one placeholder line per call, e.g. two calls
            // give two lines.
            val assistantContent = finalText.ifBlank {
                toolCalls.joinToString("\n") { "[调用工具: ${it.first}]" }
            }
            currentMessages.add(
                ChatMessage(
                    role = ChatMessageRole.ASSISTANT,
                    content = assistantContent,
                    toolCalls = toolCallInfos,
                ),
            )
            for ((name, id, args) in toolCalls) {
                // A failing tool yields error text, so every call still gets a TOOL_RESULT with
                // its id and the loop goes on.
                val result = try {
                    val output = appFunctionRegistry.execute(name, args)
                    Log.d(tag, "工具 $name 执行成功，结果长度=${output.length}")
                    output
                } catch (e: Exception) {
                    Log.e(tag, "工具 $name 执行异常", e)
                    "工具执行错误: ${e.message}"
                }
                Log.d(tag, "工具 $name 结果: ${result.take(200)}")
                try {
                    // Side effects run after execute; a failure there is only logged and leaves
                    // the result unchanged.
                    executeToolSideEffect(name, args)
                } catch (e: Exception) {
                    Log.e(tag, "工具 $name 副作用执行失败", e)
                }
                currentMessages.add(
                    ChatMessage(
                        role = ChatMessageRole.TOOL_RESULT,
                        content = result,
                        toolCallId = id,
                        toolName = name,
                    ),
                )
            }
            // Cleared between rounds so the next round's deltas start from empty on screen.
            _streamingText.value = ""
        }

        _isLoading.value = false
        // Title generation runs in its own coroutine and is not awaited.
        viewModelScope.launch { generateConversationTitle(cid!!) }
        // Memories are extracted only when the snapshot's settings enable it and the last round
        // gave non-blank text.
        if (updatedState.settings.memoryEnabled && finalText.isNotBlank()) {
            viewModelScope.launch { extractMemories(cid!!) }
        }
        // Consolidation is awaited inline, and only past 100 nodes, e.g. at 101.
        if (chatState.value.memoryGraph.nodes.size > 100) {
            consolidateMemories()
        }
    } catch (e: Exception) {
        // Cancellation (the user stopped, or the view model was cleared) is no failure to show
        if (e is CancellationException) throw e
        // Other failures from the stream or the repository show as an error message; tool errors
        // were already handled inside the loop.
        Log.e(tag, "发送消息失败", e)
        _errorMessage.value = "请求失败: ${e.message}"
    } finally {
        // Runs on early returns, errors and cancellation too, so the UI never stays in a loading
        // state.
        _streamingText.value = ""
        _isLoading.value = false
    }
}
