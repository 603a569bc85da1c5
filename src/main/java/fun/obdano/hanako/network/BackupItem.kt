package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

/**
 * 备份项数据
 */
@Serializable
data class BackupItem(
    val id: String,
    val fileName: String,
    val fileSize: Int,
    val createdAt: String,
    val updatedAt: String
)
