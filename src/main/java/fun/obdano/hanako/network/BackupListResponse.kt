/*
 * Holds one page of backup items with paging totals, serializable via kotlinx.serialization.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class BackupListResponse(
    val list: List<BackupItem>,
    val total: Int,
    val page: Int,
    val pageSize: Int
)
