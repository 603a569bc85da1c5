/*
 * Holds one serializable record of an automated answer attempt: the question and options, the
 * chosen answer, the model request and response, an optional screenshot, and the resulting status.
 */
package `fun`.obdano.hanako.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys, and a new random id and
 * current timestamp are generated whenever those values are absent.
 */
@Serializable
data class AutoAnswerHistoryRecord(
    val id: String = UUID.randomUUID().toString(),
    val question: String = "",
    val questionType: QuestionType = QuestionType.CHOICE,
    val options: List<String> = emptyList(),
    val answer: String = "",
    val answerIndex: Int = -1,
    val optionLetter: String? = null,
    val reasoning: String = "",
    val screenshotBase64: String? = null,
    val aiRequest: String = "",
    val aiResponse: String = "",
    val processingRoute: ProcessingRoute = ProcessingRoute.MULTIMODAL_DIRECT,
    val assistantName: String = "",
    val status: AutoAnswerStatus = AutoAnswerStatus.SUCCESS,
    val errorMessage: String? = null,
    val createdAtMillis: Long = System.currentTimeMillis()
)
