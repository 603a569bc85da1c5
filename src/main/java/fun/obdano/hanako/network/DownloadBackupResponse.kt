/*
 * Serializable record carrying one file's identifying metadata and its contents held as a string,
 * with an integer size.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class DownloadBackupResponse(
    val id: String,
    val fileName: String,
    val fileData: String,
    val fileSize: Int,
    val createdAt: String
)
