/*
 * Shared constants: a sheet animation length in milliseconds and two offsets in dp.
 */
package `fun`.obdano.hanako.overlay

import androidx.compose.ui.unit.dp

const val SheetAnimationDurationMs = 260
val SheetDockOffset = 88.dp
val PanelHandleYOffset = 38.dp
