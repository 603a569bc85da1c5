/*
 * Kotlinx-serializable request body holding a file's name, data string and size.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class UploadBackupRequest(
    val fileName: String,
    val fileData: String,
    val fileSize: Int
)
