/*
 * Picks a Material 3 color scheme from a theme mode and a user hex color, then wraps the content
 * in MaterialTheme. The mode decides dark or light, the hex becomes the primary color in either
 * scheme, and every other role comes from the palette constants.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun MultiScannerTheme(
    themeMode: String = "SYSTEM", // "SYSTEM", "LIGHT", "DARK"
    customHex: String = "#6750A4",
    content: @Composable () -> Unit
) {
    // Any value other than exactly "DARK" or "LIGHT", including "SYSTEM" or lowercase "dark",
    // follows the device setting.
    val isDark = when (themeMode) {
        "DARK" -> true
        "LIGHT" -> false
        else -> isSystemInDarkTheme()
    }

    // A hex that is not 3, 6 or 8 digits once "#" is removed, or that fails to parse, gives
    // BentoPrimary; "#abc" expands to "#aabbcc".
    val primaryColor = parseHexColor(customHex, BentoPrimary)

    // Only primary follows customHex; the container, secondary and tertiary roles stay fixed in
    // both schemes.
    val colorScheme = if (isDark) {
        darkColorScheme(
            primary = primaryColor,
            onPrimary = Color.White,
            primaryContainer = BentoDeepPurple,
            onPrimaryContainer = BentoHeroLavender,
            secondary = BentoHeroLavender,
            onSecondary = BentoDeepPurple,
            secondaryContainer = Color(0xFF4A4458),
            onSecondaryContainer = BentoContainerLilac,
            tertiary = BentoRoseContainer,
            onTertiary = BentoRoseText,
            background = DarkBackground,
            onBackground = Color(0xFFE6E1E5),
            surface = DarkSurface,
            onSurface = Color(0xFFE6E1E5),
            surfaceVariant = DarkSurfaceVariant,
            onSurfaceVariant = Color(0xFFCAC4D0),
            outline = DarkBorder
        )
    } else {
        // The container pairing is reversed from dark mode: a lilac container with deep purple
        // text.
        lightColorScheme(
            primary = primaryColor,
            onPrimary = Color.White,
            primaryContainer = BentoContainerLilac,
            onPrimaryContainer = BentoDeepPurple,
            secondary = BentoHeroLavender,
            onSecondary = BentoDeepPurple,
            secondaryContainer = BentoContainerLilac,
            onSecondaryContainer = BentoDeepPurple,
            tertiary = BentoRoseContainer,
            onTertiary = BentoRoseText,
            background = LightBackground,
            onBackground = BentoOnSurface,
            surface = LightSurface,
            onSurface = BentoOnSurface,
            surfaceVariant = LightSurfaceVariant,
            onSurfaceVariant = BentoOnSurfaceVariant,
            outline = LightBorder
        )
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
