/*
 * Fixed alpha fractions from 0.08 up to 0.7 for translucent states.
 */
package `fun`.obdano.hanako.chat

object IOSAlpha {
    val pressed = 0.7f
    val disabled = 0.3f
    val subtle = 0.6f
    val medium = 0.4f
    val light = 0.15f
    val ultraLight = 0.08f
}
