/*
 * Shadow elevations in dp, from half a dp up to 8.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.ui.unit.dp

object IOSShadow {
    val subtle = 0.5.dp
    val normal = 1.dp
    val elevated = 3.dp
    val sheet = 8.dp
}
