/*
 * Serializable record of one points change and the resulting balance, where id defaults to 0 when
 * omitted.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PointsTransaction(
    val id: Int = 0,
    val type: String,
    val amount: Int,
    val balance: Int,
    val description: String,
    val createdAt: String
)
