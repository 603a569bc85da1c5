/*
 * Defines the app's palette as Compose Color constants, with a light set and a dark set of
 * matching roles, a few extra accent colors, and Hanako aliases that take their values from the
 * light and dark constants. Each alias reads a constant declared above it, so editing an iOS
 * constant also changes the alias built from it.
 */
package `fun`.obdano.hanako.ui.theme

import androidx.compose.ui.graphics.Color

// iOS system colors (light)
val iOSLightPrimary = Color(0xFF007AFF)          // systemBlue
/**
 * Each literal is 0xAARRGGBB, so the leading FF is full opacity; 0xFFFFFFFF is alpha, red, green
 * and blue all at 255, which is white.
 */
val iOSLightOnPrimary = Color(0xFFFFFFFF)
val iOSLightPrimaryContainer = Color(0xFFE3F2FF)  // Light blue container
/**
 * Uses the same value as the primary color, so content on the primary container shows in the
 * primary blue.
 */
val iOSLightOnPrimaryContainer = Color(0xFF007AFF)

val iOSLightSecondary = Color(0xFF5856D6)          // systemIndigo
val iOSLightOnSecondary = Color(0xFFFFFFFF)
val iOSLightSecondaryContainer = Color(0xFFE8E7FF)
val iOSLightOnSecondaryContainer = Color(0xFF5856D6)

val iOSLightTertiary = Color(0xFFFF9500)           // systemOrange
val iOSLightOnTertiary = Color(0xFFFFFFFF)
val iOSLightTertiaryContainer = Color(0xFFFFE8D1)
val iOSLightOnTertiaryContainer = Color(0xFFFF9500)

val iOSLightSurface = Color(0xFFF2F2F7)            // systemGroupedBackground
val iOSLightSurfaceContainer = Color(0xFFFFFFFF)   // secondarySystemGroupedBackground
/**
 * Same value as iOSLightSurface, but written as a separate literal, so changing one leaves the
 * other as it is.
 */
val iOSLightSurfaceContainerLow = Color(0xFFF2F2F7)
val iOSLightSurfaceContainerHigh = Color(0xFFE5E5EA)
val iOSLightBackground = Color(0xFFFFFFFF)
val iOSLightOnBackground = Color(0xFF000000)
val iOSLightError = Color(0xFFFF3B30)              // systemRed
val iOSLightOnError = Color(0xFFFFFFFF)
val iOSLightOutline = Color(0xFFC7C7CC)
val iOSLightOutlineVariant = Color(0xFFE5E5EA)

// iOS system colors (dark)
val iOSDarkPrimary = Color(0xFF0A84FF)             // systemBlue (dark)
val iOSDarkOnPrimary = Color(0xFFFFFFFF)
/**
 * In the dark set, each container equals its base color and its on-container color is white, so
 * containers do not stand out from the base color there.
 */
val iOSDarkPrimaryContainer = Color(0xFF0A84FF)
val iOSDarkOnPrimaryContainer = Color(0xFFFFFFFF)

val iOSDarkSecondary = Color(0xFF5E5CE6)           // systemIndigo (dark)
val iOSDarkOnSecondary = Color(0xFFFFFFFF)
val iOSDarkSecondaryContainer = Color(0xFF5E5CE6)
val iOSDarkOnSecondaryContainer = Color(0xFFFFFFFF)

val iOSDarkTertiary = Color(0xFFFF9F0A)            // systemOrange (dark)
val iOSDarkOnTertiary = Color(0xFFFFFFFF)
val iOSDarkTertiaryContainer = Color(0xFFFF9F0A)
val iOSDarkOnTertiaryContainer = Color(0xFFFFFFFF)

val iOSDarkSurface = Color(0xFF1C1C1E)
val iOSDarkSurfaceContainer = Color(0xFF2C2C2E)    // tertiarySystemGroupedBackground (dark)
/**
 * Matches iOSDarkSurface, just as the low container matches the surface in the light set.
 */
val iOSDarkSurfaceContainerLow = Color(0xFF1C1C1E)
val iOSDarkSurfaceContainerHigh = Color(0xFF3A3A3C)
val iOSDarkBackground = Color(0xFF000000)
val iOSDarkOnBackground = Color(0xFFFFFFFF)
val iOSDarkError = Color(0xFFFF453A)               // systemRed (dark)
val iOSDarkOnError = Color(0xFFFFFFFF)
val iOSDarkOutline = Color(0xFF48484A)
val iOSDarkOutlineVariant = Color(0xFF3A3A3C)

// Additional iOS-specific colors
val iOSGreen = Color(0xFF34C759)                   // systemGreen
val iOSYellow = Color(0xFFFFCC00)                  // systemYellow
/**
 * Repeats the values of iOSLightError, iOSLightSecondary and iOSLightTertiary as separate
 * literals, so these do not follow edits to those constants.
 */
val iOSRed = Color(0xFFFF3B30)                     // systemRed
val iOSIndigo = Color(0xFF5856D6)                  // systemIndigo
val iOSOrange = Color(0xFFFF9500)                  // systemOrange
val iOSPink = Color(0xFFFF2D55)                    // systemPink
val iOSTeal = Color(0xFF5AC8FA)                    // systemTeal
val iOSBrown = Color(0xFFA2845E)                   // systemBrown

// Hanako theme aliases
val HanakoLightPrimary = iOSLightPrimary
/**
 * Top-level vals in one file are initialized in textual order, so these aliases must stay below
 * the constants they read.
 */
val HanakoLightOnPrimary = iOSLightOnPrimary
val HanakoLightPrimaryContainer = iOSLightPrimaryContainer
val HanakoLightOnPrimaryContainer = iOSLightOnPrimaryContainer
val HanakoLightSecondaryContainer = iOSLightSecondaryContainer
val HanakoLightSurface = iOSLightSurface
val HanakoLightSurfaceContainer = iOSLightSurfaceContainer
val HanakoLightSurfaceContainerLow = iOSLightSurfaceContainerLow

/**
 * The dark aliases cover the same roles as the light aliases above, so both sets stay in step.
 */
val HanakoDarkPrimary = iOSDarkPrimary
val HanakoDarkOnPrimary = iOSDarkOnPrimary
val HanakoDarkPrimaryContainer = iOSDarkPrimaryContainer
val HanakoDarkOnPrimaryContainer = iOSDarkOnPrimaryContainer
val HanakoDarkSecondaryContainer = iOSDarkSecondaryContainer
val HanakoDarkSurface = iOSDarkSurface
val HanakoDarkSurfaceContainer = iOSDarkSurfaceContainer
val HanakoDarkSurfaceContainerLow = iOSDarkSurfaceContainerLow
