/*
 * Serializable membership record with tier, level, source, expiry and daily usage against a limit;
 * every field defaults, so missing keys decode.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserMembership(
    val tierId: Int = 0,
    val tierName: String = "",
    val level: Int = 0,
    val source: String = "",
    val expireAt: String? = null,
    val dailyUsage: Int = 0,
    val dailyLimit: Int = 0,
    val isExpired: Boolean = false
)
