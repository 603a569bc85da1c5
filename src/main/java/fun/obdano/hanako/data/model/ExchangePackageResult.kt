/*
 * Package exchange result where every field defaults to empty or zero when its key is absent
 * during decoding.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ExchangePackageResult(
    val packageName: String = "",
    val exchangeDays: Int = 0,
    val expireAt: String = "",
    val remainingPoints: Int = 0
)
