package `fun`.obdano.hanako.overlay

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * 为提示词添加[copy:]标签使用说明。
 */
internal fun assistantPromptWithCopyMarker(systemPrompt: String): String {
    val trimmed = systemPrompt.trim()
    // A blank prompt returns an empty string without the copy-tag rules.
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
        // Scales by the longer side so it lands exactly on maxDim and the aspect ratio is kept,
        // e.g. 2560x1440 with maxDim 1280 gives ratio 0.5 and 1280x720.
        val ratio = maxDim.toFloat() / maxOf(width, height)
        Bitmap.createScaledBitmap(this, (width * ratio).toInt(), (height * ratio).toInt(), true)
    }
    val baos = ByteArrayOutputStream()
    resized.compress(Bitmap.CompressFormat.JPEG, quality, baos)
    // 只有缩放过才需要回收新创建的 Bitmap
    if (resized !== this) resized.recycle()
    // NO_WRAP keeps the Base64 output on one line.
    return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
}
