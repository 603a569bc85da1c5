/*
 * Fixed Compose colors, each built from a 0xAARRGGBB literal whose FF prefix makes it opaque
 * unless alpha is overridden.
 */
package `fun`.obdano.hanako.chat

import androidx.compose.ui.graphics.Color

object IOSColors {
    // iOS System Tint Colors
    val blue = Color(0xFF007AFF)
    val BlueDark = Color(0xFF0A84FF)
    val BlueLight = Color(0xFF409CFF)
    /**
     * copy keeps the blue's RGB and sets alpha to 10%; the pressed variant below uses 18%, so it
     * looks denser.
     */
    val BlueBackground = Color(0xFF007AFF).copy(alpha = 0.1f)
    val BlueBackgroundPressed = Color(0xFF007AFF).copy(alpha = 0.18f)
    val Green = Color(0xFF34C759)
    val red = Color(0xFFFF3B30)
    val Orange = Color(0xFFFF9500)
    val Yellow = Color(0xFFFFCC00)
    val purple = Color(0xFFAF52DE)
    val Teal = Color(0xFF5AC8FA)
    val Pink = Color(0xFFFF2D55)

    // System Gray Scale
    val gray1 = Color(0xFF8E8E93)
    val gray2 = Color(0xFFAEAEB2)
    val gray3 = Color(0xFFC7C7CC)
    val Gray4 = Color(0xFFD1D1D6)
    val Gray5 = Color(0xFFE5E5EA)
    val Gray6 = Color(0xFFEFEFEF)

    // Semantic Labels
    val Label = Color(0xFF000000)
    /**
     * Gray 3C3C43 at 60% alpha, so its shade depends on what lies beneath.
     */
    val SecondaryLabel = Color(0xFF3C3C43).copy(alpha = 0.6f)

    // Backgrounds
    val backgroundPrimary = Color(0xFFF2F2F7)
    val BackgroundSecondary = Color(0xFFFFFFFF)
    val backgroundTertiary = Color(0xFFF9F9F9)
    val BackgroundElevated = Color(0xFFFFFFFF)

    // Separators
    val separator = Color(0xFFC6C6C8).copy(alpha = 0.4f)
    val SeparatorOpaque = Color(0xFF3C3C43).copy(alpha = 0.29f)

    // Chat-specific
    val UserBubbleBlue = Color(0xFF007AFF)
    val UserBubbleBlueDark = Color(0xFF0A84FF)
    val AIBubbleWhite = Color(0xFFFFFFFF)
    val AIBubbleGray = Color(0xFFF2F2F7)

    /**
     * Alias initialized from Green, so it must stay declared after Green.
     */
    val systemGreen = Green
    val fillTertiary = Color(0xFF767680).copy(alpha = 0.12f)
    val tertiaryLabel = Color(0xFF3C3C43).copy(alpha = 0.3f)
}
