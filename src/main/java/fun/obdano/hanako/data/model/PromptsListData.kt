/*
 * Serializable page of CustomPrompt items whose fields fall back to an empty list, zero total,
 * page one and twenty per page when absent.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PromptsListData(
    val items: List<CustomPrompt> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 20
)
