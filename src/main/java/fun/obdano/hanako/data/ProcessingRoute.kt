/*
 * Kotlinx-serializable enum of two routes; renaming a constant changes its encoded name.
 */
package `fun`.obdano.hanako.data

import kotlinx.serialization.Serializable

@Serializable
enum class ProcessingRoute {
    OCR_THEN_LLM,
    MULTIMODAL_DIRECT,
}
