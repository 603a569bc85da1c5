/*
 * Holds remote providers, model selections and assistant presets; decoding fails if any list is
 * absent.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteConfigResponse(
    val providers: List<RemoteProviderConfig>,
    val models: List<RemoteModelSelection>,
    val assistants: List<RemoteAssistantPreset>
)
