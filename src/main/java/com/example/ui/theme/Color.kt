package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Bento purple palette
val BentoPrimary = Color(0xFF6750A4)         // Purple
val BentoDeepPurple = Color(0xFF21005D)      // Darker purple for active icons and text containers
val BentoHeroLavender = Color(0xFFD0BCFF)    // Soft badge pills / secondary colors
val BentoContainerLilac = Color(0xFFEADDFF)  // Lilac containers
val BentoRoseContainer = Color(0xFFFFD8E4)   // Rose containers
val BentoRoseText = Color(0xFF31111D)        // Rose text tones
val BentoRoseIcon = Color(0xFFB3261E)         // Rose/red icon color
val BentoSlateSurface = Color(0xFFF3EDF7)    // Slight cool background for bento boxes
val BentoBorderLight = Color(0xFFE6E1E5)     // Light border strokes
val BentoBorderDark = Color(0xFFCAC4D0)       // Darker border strokes
val BentoBadgeGray = Color(0xFFF2F0F4)        // Light gray badges
val BentoOnSurface = Color(0xFF1C1B1F)        // High emphasis text colors
val BentoOnSurfaceVariant = Color(0xFF49454F) // Muted text colors
val BentoBackground = Color(0xFFFDF8FF)       // main Bento Canvas background
val EmeraldPrimary = Color(0xFF10B981)        // Emerald
val EmeraldDark = Color(0xFF047857)
val SapphirePrimary = Color(0xFF0284C7)
/**
 * Alias, so it always matches BentoPrimary.
 */
val PurplePrimary = BentoPrimary // Same as Bento Primary
val AmberPrimary = Color(0xFFF59E0B)
val RosePrimary = Color(0xFFE11D48)

// Surface colors
val DarkSurface = Color(0xFF1D1B20)
val DarkSurfaceVariant = Color(0xFF2B2930)
val DarkBackground = Color(0xFF141218)
val DarkBorder = Color(0xFF49454F)

val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = BentoSlateSurface
val LightBackground = BentoBackground
val LightBorder = BentoBorderLight

/**
 * Helper to parse Hex color strings like "#0E6167" or "#AA0E6167" into Color
 */
fun parseHexColor(hex: String, fallback: Color = BentoPrimary): Color {
    return try {
        // Every '#' is removed, not just a leading one, so "#abc" and "abc" parse the same.
        val clean = hex.trim().replace("#", "")
        val argb = when (clean.length) {
            // Shorthand doubles each digit, e.g. "F0A" becomes "#FF00AA".
            3 -> {
                val r = clean[0]
                val g = clean[1]
                val b = clean[2]
                "#$r$r$g$g$b$b"
            }
            6 -> "#$clean"
            // Eight digits are read alpha first (AARRGGBB), so "#800E6167" is about half
            // transparent.
            8 -> "#$clean"
            else -> return fallback
        }
        Color(android.graphics.Color.parseColor(argb))
    } catch (e: Exception) {
        fallback
    }
}
