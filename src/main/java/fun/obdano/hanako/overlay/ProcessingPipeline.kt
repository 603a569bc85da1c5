/*
 * Turns screen captures into model answers along two routes. resolveModels reads the settings into
 * a ResolvedModels, and validateVisionModels rejects a missing provider or a blank model. Either
 * streaming call then encodes every bitmap as Base64 JPEG, wraps the assistant prompt in
 * copy-marker rules or automation rules, and passes each text delta to the caller while also
 * collecting it. The automation route also offers three tools and keeps the first tool call.
 * buildChatResult or buildAutomationResult then folds the outcome into a ProcessingResult.
 * Validation must run before streaming, because stream force-unwraps the provider.
 */
package `fun`.obdano.hanako.overlay

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import `fun`.obdano.hanako.data.AppSettings
import `fun`.obdano.hanako.data.AutomationActionRecord
import `fun`.obdano.hanako.data.ModelProviderConfig
import `fun`.obdano.hanako.data.ProcessingResult
import `fun`.obdano.hanako.data.ProcessingStatus
import `fun`.obdano.hanako.network.LlmEvent
import `fun`.obdano.hanako.network.ToolDef
import `fun`.obdano.hanako.network.ToolParam
import `fun`.obdano.hanako.network.UnifiedLLMClient
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sends screen captures to the configured vision model through [UnifiedLLMClient]: a streamed
 * answer with copy markers (chat route) or a streamed answer that ends in a tool call (automation).
 */
class ProcessingPipeline(
    appContext: Context,
    private val apiClient: UnifiedLLMClient,
    private val tokenProvider: () -> String?,
) {
    /** The vision provider and model from the settings, with the active assistant's prompt. */
    class ResolvedModels(
        val provider: ModelProviderConfig?,
        val model: String,
        val prompt: String,
        val assistantName: String,
        val timeoutMillis: Long,
        val trustAllHttpsCertificates: Boolean,
    )

    /** The streamed text and the action the model's tool call asks for (null when it made none). */
    data class AutomationResult(val text: String, val toolName: String?, val toolText: String)

    /**
     * The model name falls back to the provider's visionModel when the selection is blank. The
     * timeout is converted from seconds to milliseconds, so 30 seconds gives 30000.
     */
    fun resolveModels(settings: AppSettings): ResolvedModels {
        val selection = settings.visionModelSelection
        /**
         * A provider with the matching id that is disabled is treated as absent, which leaves
         * provider null.
         */
        val provider = settings.providers.find { it.id == selection.providerId && it.enabled }
        val assistant = settings.assistants.find { it.id == settings.selectedAssistantId }
        return ResolvedModels(
            provider = provider,
            model = selection.model.ifBlank { provider?.visionModel.orEmpty() },
            prompt = assistant?.prompt.orEmpty(),
            assistantName = assistant?.name.orEmpty(),
            timeoutMillis = settings.automation.autoModeTimeoutSeconds * 1000L,
            trustAllHttpsCertificates = settings.trustAllHttpsCertificates,
        )
    }

    fun validateVisionModels(models: ResolvedModels) {
        // Streaming relies on this check, because stream uses models.provider!! and would throw a
        // NullPointerException instead of this readable message.
        if (models.provider == null || models.model.isBlank()) throw IllegalStateException("请先在设置中配置视觉模型")
    }

    suspend fun streamVisionDirect(models: ResolvedModels, imageBitmaps: List<Bitmap>, onTextDelta: (String) -> Unit): String {
        val answer = StringBuilder()
        // No tools are passed on this route, so only text deltas are used and any other event is
        // ignored.
        stream(models, assistantPromptWithCopyMarker(models.prompt), imageBitmaps, null) { event ->
            if (event is LlmEvent.TextDelta) {
                answer.append(event.text)
                onTextDelta(event.text)
            }
        }
        return answer.toString()
    }

    suspend fun streamAutomationDirect(models: ResolvedModels, imageBitmaps: List<Bitmap>, onTextDelta: (String) -> Unit): AutomationResult {
        val text = StringBuilder()
        var toolCall: LlmEvent.ToolCall? = null
        stream(models, automationSystemPrompt(models.prompt), imageBitmaps, automationTools) { event ->
            when (event) {
                is LlmEvent.TextDelta -> {
                    text.append(event.text)
                    onTextDelta(event.text)
                }
                is LlmEvent.ToolCall -> if (toolCall == null) toolCall = event
                else -> Unit
            }
        }
        val call = toolCall
        // toolText reads the string argument named text. A missing argument or a JSON null gives
        // an empty string, and so does no tool call at all.
        return AutomationResult(
            text = text.toString(),
            toolName = call?.name,
            toolText = call?.arguments?.get("text")?.jsonPrimitive?.contentOrNull.orEmpty(),
        )
    }

    /**
     * finishedAtMillis is stamped when this is called, not when the stream ended. providerName is
     * empty if no provider was resolved.
     */
    fun buildChatResult(
        baseResult: ProcessingResult,
        models: ResolvedModels,
        answer: String,
        historyId: String,
        screenshotPaths: List<String>,
    ): ProcessingResult = baseResult.copy(
        id = historyId,
        status = ProcessingStatus.SUCCESS,
        answer = answer,
        assistantName = models.assistantName,
        providerName = models.provider?.name.orEmpty(),
        model = models.model,
        screenshotPaths = screenshotPaths,
        finishedAtMillis = System.currentTimeMillis(),
    )

    /** A missing tool call becomes a summary of the streamed text, so the answer still shows. */
    fun buildAutomationResult(
        baseResult: ProcessingResult,
        models: ResolvedModels,
        automationResult: AutomationResult,
        historyId: String,
        screenshotPaths: List<String>,
    ): Pair<AutomationActionRecord, ProcessingResult> {
        // With no tool call, the type becomes summarize_answer. The text is the tool's argument
        // or, when that is blank, the trimmed streamed text; for example, a stream of " A \n" with
        // no tool call gives type summarize_answer and text "A".
        val action = AutomationActionRecord(
            type = automationResult.toolName ?: TOOL_SUMMARIZE,
            text = automationResult.toolText.ifBlank { automationResult.text.trim() },
        )
        // If the model streamed no text and only called a tool, the shown answer is the tool text;
        // for example, show_bubble_letters with "AB" gives the answer "AB".
        val result = buildChatResult(baseResult, models, automationResult.text.ifBlank { action.text }, historyId, screenshotPaths)
        // The same record is returned both on its own and attached to the result.
        return action to result.copy(automationAction = action)
    }

    private suspend fun stream(
        models: ResolvedModels,
        systemPrompt: String,
        imageBitmaps: List<Bitmap>,
        tools: List<ToolDef>?,
        onEvent: (LlmEvent) -> Unit,
    ) {
        // The token is fetched again on each call, and every bitmap is re-encoded each time. The
        // user prompt is fixed; only the system prompt differs between the routes. collect
        // suspends until the stream ends.
        apiClient.stream(
            provider = models.provider!!,
            model = models.model,
            systemPrompt = systemPrompt,
            userPrompt = "请根据截图内容作答。",
            imagesBase64 = imageBitmaps.map { it.toBase64Jpeg() },
            tools = tools,
            firstDeltaTimeoutMillis = models.timeoutMillis,
            trustAllHttpsCertificates = models.trustAllHttpsCertificates,
            token = tokenProvider(),
        ).collect { onEvent(it) }
    }

    companion object {
        /**
         * These names also appear literally in automationSystemPrompt, which tells the model which
         * tool fits each question type, so renaming one means editing both.
         */
        const val TOOL_LETTERS = "show_bubble_letters"
        const val TOOL_CLIPBOARD = "set_clipboard"
        const val TOOL_SUMMARIZE = "summarize_answer"

        /**
         * Each tool takes a single string parameter named text, and streamAutomationDirect reads
         * it back under that name.
         */
        private val automationTools = listOf(
            TOOL_LETTERS to "在悬浮球上显示选项字母",
            TOOL_CLIPBOARD to "把答案复制到剪贴板",
            TOOL_SUMMARIZE to "展示完整答案",
        ).map { (name, description) ->
            ToolDef(name, description, listOf(ToolParam("text", "string", "答案文本")))
        }
    }
}

/**
 * 为提示词添加[copy:]标签使用说明。
 */
internal fun assistantPromptWithCopyMarker(systemPrompt: String): String {
    val trimmed = systemPrompt.trim()
    // A blank prompt returns an empty system prompt, so the chat route then sends no copy-marker
    // rules at all.
    if (trimmed.isBlank()) return trimmed
    return """
        【复制标签使用规则】
        你可以在答案中使用复制标签，格式为 [copy:内容]。
        - 选择题：在答案处使用 [copy:选项字母]，例如 [copy:A]（单选）或 [copy:AB]（多选）
        - 填空题：在答案处使用 [copy:答案内容]，例如 [copy:42]
        - 解答题：在最终答案处使用 [copy:答案摘要]
        标签内的内容将显示为可点击的复制按钮，用户点击即可复制到剪贴板。
        你必须在每个问题的最终答案处使用此标签。
        【重要】答案必须是纯文本，不要使用 ###、**、` 等Markdown格式字符。

        $trimmed
    """.trimIndent()
}

internal fun automationSystemPrompt(userPrompt: String): String {
    val trimmed = userPrompt.trim()
    // Unlike the chat prompt, the automation rules are always included, and a blank user prompt is
    // replaced by a default instruction.
    return """
        你当前处于自动答题模式。请严格按以下步骤执行：

        第1步：简短思考（不超过20字），识别题型
        第2步：直接给出最终答案
        第3步：调用合适的工具

        【选择题/多选题】调用 show_bubble_letters，text = 选项字母如 "A" 或 "AB"
        【填空题】调用 set_clipboard，text = 答案如 "42" 或 "互联网"
        【主观题/解答题】调用 summarize_answer，text = 你的完整答案内容（不是思考过程，是答案本身）

        答案必须是纯文本，不要使用Markdown格式。
        不允许省略工具调用。

        ${ if (trimmed.isBlank()) "请根据截图内容判断题目类型，并选择最合适的自动动作。" else trimmed }
    """.trimIndent()
}

private fun Bitmap.toBase64Jpeg(maxDim: Int = 1280, quality: Int = 80): String {
    // 如果图片尺寸超过最大限制，等比例缩小
    val resized = if (width <= maxDim && height <= maxDim) {
        this
    } else {
        // The ratio comes from the longer side: a 2560×1440 capture gives a ratio of 0.5 and is
        // scaled to 1280×720.
        val ratio = maxDim.toFloat() / maxOf(width, height)
        Bitmap.createScaledBitmap(this, (width * ratio).toInt(), (height * ratio).toInt(), true)
    }
    val baos = ByteArrayOutputStream()
    resized.compress(Bitmap.CompressFormat.JPEG, quality, baos)
    // 只有缩放过才需要回收新创建的 Bitmap
    if (resized !== this) resized.recycle()
    // NO_WRAP yields a single-line Base64 string with no embedded newlines.
    return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
}
