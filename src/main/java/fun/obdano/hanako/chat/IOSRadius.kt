/*
 * Corner radii in dp from 8 to 22, plus 18 for both message kinds.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.ui.unit.dp

object IOSRadius {
    val small = 8.dp
    val medium = 12.dp
    val large = 16.dp
    val extraLarge = 20.dp
    val pill = 22.dp
    val messageUser = 18.dp
    val messageAI = 18.dp
}
