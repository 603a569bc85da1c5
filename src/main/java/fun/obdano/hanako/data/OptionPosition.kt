/*
 * Serializable record pairing an option letter with integer x/y coordinates and optional relative
 * coordinates.
 */
package `fun`.obdano.hanako.data

import kotlinx.serialization.Serializable

@Serializable
data class OptionPosition(
    val letter: String,
    val x: Int,
    val y: Int,
    /** 选项的相对坐标；-1 表示无此信息 */
    val relX: Double = -1.0,
    val relY: Double = -1.0,
)
