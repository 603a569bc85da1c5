/*
 * Wraps a version-check reply whose data payload may be missing, in which case it decodes to null.
 */
package `fun`.obdano.hanako.network

import kotlinx.serialization.Serializable

@Serializable
data class VersionCheckResponse(
    val code: Int,
    val message: String,
    val data: VersionCheckData? = null,
)
