/*
 * Serializable enum of four provider kinds, encoded by constant name by default.
 */
package `fun`.obdano.hanako.data

import kotlinx.serialization.Serializable

@Serializable
enum class ProviderKind {
    OPENAI_COMPATIBLE,
    OPENAI_RESPONSES,
    ANTHROPIC,
    GOOGLE,
}
