/*
 * Carries membership feature switches and prompt limits, all defaulting to off or zero.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, each one is optional when decoded with
 * kotlinx.serialization.
 */
@Serializable
data class MembershipFeatures(
    val customPrompt: Boolean = false,
    val promptCount: Int = 0,
    val promptMaxWords: Int = 0,
    val exportPrompt: Boolean = false,
    val bindModel: Boolean = false
)
