/*
 * Spacing steps in dp from 2 to 32; screen repeats xl's 16.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.ui.unit.dp

object IOSSpacing {
    val xs = 2.dp
    val sm = 4.dp
    val md = 8.dp
    val lg = 12.dp
    val xl = 16.dp
    val xxl = 20.dp
    val xxxl = 24.dp
    val section = 32.dp
    val screen = 16.dp
}
