/*
 * Holds the about_items value as one string rather than a list.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class AboutItemsData(
    val about_items: String? = null // 根据 JSON 中可能缺失该字段，使用可空类型
)
