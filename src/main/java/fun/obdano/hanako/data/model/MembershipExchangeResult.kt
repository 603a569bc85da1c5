package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * 会员兑换结果（返回等级信息）。
 */
@Serializable
data class MembershipExchangeResult(
    val tierId: Int = 0,
    val tierName: String = "",
    val expireAt: String = "",
    val remainingPoints: Int = 0
)
