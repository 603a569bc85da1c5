package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

// ---- 兑换卡密 ----

@Serializable
data class ExchangeCardResponse(
    val code: Int,
    val message: String,
    val data: ExchangeResult? = null
)
