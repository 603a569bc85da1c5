/*
 * Serializable membership tier whose fields besides id and name have defaults, so JSON omitting
 * them still decodes.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MembershipTier(
    val id: Int,
    val name: String,
    val level: Int = 0,
    val dailyLimit: Int = 0,
    val modelAccess: List<String> = emptyList(),
    val priority: Int = 0,
    val features: MembershipFeatures = MembershipFeatures(),
)
