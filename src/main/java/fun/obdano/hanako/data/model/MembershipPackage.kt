/*
 * Serializable membership package record; only id and name are required, and every other field
 * defaults to zero or empty when decoding.
 */
package `fun`.obdano.hanako.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MembershipPackage(
    val id: Int,
    val name: String,
    val price: Double = 0.0,
    val durationDays: Int = 0,
    val benefits: List<String> = emptyList(),
    val exchangePoints: Int = 0,
    val exchangeDays: Int = 0
)
