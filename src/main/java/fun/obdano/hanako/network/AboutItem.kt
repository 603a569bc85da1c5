/*
 * Serializable record for one about entry: its name, URL and icon.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class AboutItem(
    val name: String,
    val url: String,
    val icon: String = "" // 可选字段，默认为空字符串
)
