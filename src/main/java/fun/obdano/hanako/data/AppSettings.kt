/*
 * The settings model stored as JSON, with normalize(), which points every current selection at an
 * entry that still exists. The other types are the provider, model selection, assistant preset and
 * processing-history records nested inside it.
 */
package `fun`.obdano.hanako.data

import `fun`.obdano.hanako.network.NetworkClientProvider
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * 应用设置，整体以 JSON 存于 DataStore。
 * 存储的是构造参数（远端配置的命名）；providers/assistants/selectedAssistantId/textModelSelection/
 * visionModelSelection 是界面侧的读法，指向同一字段。
 */
@Serializable
data class AppSettings(
    val modelProviders: List<ModelProviderConfig> = emptyList(),
    val activeModelProviderId: String? = null,
    val assistantPresets: List<AssistantPreset> = emptyList(),
    val activeAssistantPresetId: String? = null,
    val generalModel: ModelSelection = ModelSelection(),
    val visionModel: ModelSelection = ModelSelection(),
    val chatModels: List<ChatModelConfig> = emptyList(),
    val automation: AutomationSettings = AutomationSettings(),
    val screenCaptureMethod: ScreenCaptureMethod = ScreenCaptureMethod.MEDIA_PROJECTION,
    val processingRoute: ProcessingRoute = ProcessingRoute.MULTIMODAL_DIRECT,
    val trustAllHttpsCertificates: Boolean = false,
    val history: List<ProcessingResult> = emptyList(),
    /** 后端地址；启动时写入 NetworkClientProvider.baseUrl */
    val backendBaseUrl: String = NetworkClientProvider.DEFAULT_BASE_URL,
) {
    /**
     * kotlinx.serialization skips getters without backing fields, so these aliases add nothing to
     * the stored JSON and always match their fields.
     */
    val providers: List<ModelProviderConfig> get() = modelProviders
    val assistants: List<AssistantPreset> get() = assistantPresets
    val selectedAssistantId: String? get() = activeAssistantPresetId
    val textModelSelection: ModelSelection get() = generalModel
    val visionModelSelection: ModelSelection get() = visionModel
}

/**
 * 让各个“当前选中”指向仍然存在的条目：失效的厂商/助手 id 退回第一个，
 * 失效的模型选择退回该用途的最后一个模型（与远端配置的取法一致）。
 */
fun AppSettings.normalize(): AppSettings {
    // A selection is valid when it names a provider present in modelProviders and a non-blank
    // model.
    fun ModelSelection.valid() = providerId != null && model.isNotBlank() && modelProviders.any { it.id == providerId }
    // Takes the last chat model whose purpose string equals the enum name. Example: TEXT a, VISION
    // b, TEXT c gives c for TEXT and b for VISION. No match gives an empty ModelSelection.
    fun fallback(purpose: ModelPurpose) = chatModels.lastOrNull { it.purpose == purpose.name }
        ?.let { ModelSelection(it.providerId, it.model) } ?: ModelSelection()
    // Example: a stale activeModelProviderId becomes the first provider's id, or null when there
    // are no providers. Assistant presets follow the same rule.
    return copy(
        activeModelProviderId = activeModelProviderId?.takeIf { id -> modelProviders.any { it.id == id } }
            ?: modelProviders.firstOrNull()?.id,
        activeAssistantPresetId = activeAssistantPresetId?.takeIf { id -> assistantPresets.any { it.id == id } }
            ?: assistantPresets.firstOrNull()?.id,
        generalModel = generalModel.takeIf { it.valid() } ?: fallback(ModelPurpose.TEXT),
        visionModel = visionModel.takeIf { it.valid() } ?: fallback(ModelPurpose.VISION),
    )
}

/** 模型厂商（由远端配置下发，经后端代理调用；apiBase 只检查非空）。 */
@Serializable
data class ModelProviderConfig(
    val id: String,
    val name: String,
    val kind: ProviderKind = ProviderKind.OPENAI_COMPATIBLE,
    val apiBase: String = "",
    val chatModel: String = "",
    val visionModel: String = "",
    val favoriteModels: List<String> = emptyList(),
    val enabled: Boolean = true,
)

/**
 * A null providerId with a blank model is the empty selection that normalize treats as invalid.
 */
@Serializable
data class ModelSelection(
    val providerId: String? = null,
    val model: String = "",
)

/**
 * Matched by name against ChatModelConfig.purpose strings, so renaming a constant changes which
 * models match.
 */
enum class ModelPurpose { TEXT, VISION }

/** 助手预设；tierId 为可用的最低会员等级，0 表示所有人。 */
@Serializable
data class AssistantPreset(
    val id: String,
    val name: String,
    val prompt: String,
    val tierId: Int = 0,
)

@Serializable
enum class AutoAnswerStatus { SUCCESS, ERROR }

/** 一次悬浮窗识别（截图 → 模型回答）的结果，也是历史记录的一条。 */
@Serializable
data class ProcessingResult(
    val id: String = UUID.randomUUID().toString(),
    val createdAtMillis: Long = System.currentTimeMillis(),
    val finishedAtMillis: Long? = null,
    val status: ProcessingStatus = ProcessingStatus.RUNNING,
    val assistantName: String = "",
    val providerName: String = "",
    val model: String = "",
    val answer: String = "",
    val screenshotPaths: List<String> = emptyList(),
    val events: List<ProcessingEvent> = emptyList(),
    val errorMessage: String? = null,
    val automationAction: AutomationActionRecord? = null,
)

/** 自动模式执行的动作：type 为工具名（show_bubble_letters / set_clipboard / summarize_answer），text 为其参数。 */
@Serializable
data class AutomationActionRecord(
    val type: String,
    val text: String = "",
)
