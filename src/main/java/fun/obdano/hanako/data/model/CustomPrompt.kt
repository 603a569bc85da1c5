/*
 * Serializable prompt record where only id is required; every other field takes its default when
 * the input omits it.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

/**
 * bindModelId alone is nullable and defaults to null.
 */
@Serializable
data class CustomPrompt(
    val id: String,
    val name: String = "",
    val content: String = "",
    val isDefault: Boolean = false,
    val bindModelId: String? = null,
    val wordCount: Int = 0,
    val auditStatus: String = "",
    val createdAt: String = "",
    val updatedAt: String = ""
)
