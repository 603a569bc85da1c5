/*
 * Serializable record carrying an id, a file name and an Int size.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class UploadBackupResponse(
    val id: String,
    val fileName: String,
    val fileSize: Int,
)
