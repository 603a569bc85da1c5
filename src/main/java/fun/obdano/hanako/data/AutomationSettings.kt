/*
 * Serializable settings with completion notifications on and a thirty-second auto mode timeout by
 * default.
 */
package `fun`.obdano.hanako.data

import kotlinx.serialization.Serializable

@Serializable
data class AutomationSettings(
    val completionNotificationEnabled: Boolean = true,
    val autoModeTimeoutSeconds: Int = 30,
)
