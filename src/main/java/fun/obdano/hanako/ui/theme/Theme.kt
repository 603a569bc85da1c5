/*
 * Builds one light and one dark Material 3 colour scheme from the iOS colour constants in this
 * package, and gives a composable that wraps its content in MaterialTheme with the matching
 * scheme. Both schemes are built once at file level, so every recomposition reuses the same two
 * objects. Any colour role that is not passed keeps the default of lightColorScheme or
 * darkColorScheme.
 */
package `fun`.obdano.hanako.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Only the listed roles change. onSurface, surfaceVariant, errorContainer and the other unlisted
 * roles keep the Material light defaults, so text drawn with onSurface does not come from
 * Color.kt.
 */
private val LightColors = lightColorScheme(
    primary = iOSLightPrimary, onPrimary = iOSLightOnPrimary,
    primaryContainer = iOSLightPrimaryContainer, onPrimaryContainer = iOSLightOnPrimaryContainer,
    secondary = iOSLightSecondary, onSecondary = iOSLightOnSecondary,
    secondaryContainer = iOSLightSecondaryContainer, onSecondaryContainer = iOSLightOnSecondaryContainer,
    tertiary = iOSLightTertiary, onTertiary = iOSLightOnTertiary,
    tertiaryContainer = iOSLightTertiaryContainer, onTertiaryContainer = iOSLightOnTertiaryContainer,
    surface = iOSLightSurface, surfaceContainer = iOSLightSurfaceContainer,
    surfaceContainerLow = iOSLightSurfaceContainerLow, surfaceContainerHigh = iOSLightSurfaceContainerHigh,
    background = iOSLightBackground, onBackground = iOSLightOnBackground,
    error = iOSLightError, onError = iOSLightOnError,
    outline = iOSLightOutline, outlineVariant = iOSLightOutlineVariant,
)

/**
 * This has the same role list as LightColors. Keep the two lists in step, or a role set in one
 * mode falls back to the Material default in the other.
 */
private val DarkColors = darkColorScheme(
    primary = iOSDarkPrimary, onPrimary = iOSDarkOnPrimary,
    primaryContainer = iOSDarkPrimaryContainer, onPrimaryContainer = iOSDarkOnPrimaryContainer,
    secondary = iOSDarkSecondary, onSecondary = iOSDarkOnSecondary,
    secondaryContainer = iOSDarkSecondaryContainer, onSecondaryContainer = iOSDarkOnSecondaryContainer,
    tertiary = iOSDarkTertiary, onTertiary = iOSDarkOnTertiary,
    tertiaryContainer = iOSDarkTertiaryContainer, onTertiaryContainer = iOSDarkOnTertiaryContainer,
    surface = iOSDarkSurface, surfaceContainer = iOSDarkSurfaceContainer,
    surfaceContainerLow = iOSDarkSurfaceContainerLow, surfaceContainerHigh = iOSDarkSurfaceContainerHigh,
    background = iOSDarkBackground, onBackground = iOSDarkOnBackground,
    error = iOSDarkError, onError = iOSDarkOnError,
    outline = iOSDarkOutline, outlineVariant = iOSDarkOutlineVariant,
)

/** The app theme: the iOS system colours of Color.kt, light or dark with the system. */
@Composable
fun HanakoTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The default darkTheme is read from isSystemInDarkTheme() during composition, so a change of
    // system mode recomposes with the other scheme. A caller that passes an explicit value always
    // gets that scheme.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
