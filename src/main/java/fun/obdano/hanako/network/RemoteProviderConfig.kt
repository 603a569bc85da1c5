package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

/** 远端配置里的厂商；kind 为 ProviderKind 的名字。 */
@Serializable
data class RemoteProviderConfig(
    val id: String,
    val name: String,
    val kind: String = "OPENAI_COMPATIBLE",
    val chatModel: String = "",
    val visionModel: String = "",
    val favoriteModels: List<String> = emptyList(),
    val enabled: Boolean = true
)
