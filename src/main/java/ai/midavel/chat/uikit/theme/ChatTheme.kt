package ai.midavel.chat.uikit.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Root theme wrapper for the embedded chat module.
 *
 * Provides all Chat design tokens via CompositionLocals **and** a scoped
 * Material3 [MaterialTheme] so platform components (Scaffold, TopAppBar, etc.)
 * inside the chat feature pick up correct colours automatically.
 *
 * Usage:
 * ```kotlin
 * ChatTheme {
 *     ChatRoute(...)
 * }
 * ```
 *
 * Override examples:
 * ```kotlin
 * // Force dark
 * ChatTheme(useDarkTheme = true) { ... }
 *
 * // Full brand build
 * ChatTheme(colors = myDarkColors, typography = myTypography) { ... }
 * ```
 *
 * @param useDarkTheme   Chooses between [ChatColors.light] and [ChatColors.dark].
 * @param density        UI density — resolved to [ChatDensityTokens].
 * @param colors         Override the full colour set.
 * @param typography     Override typography scale.
 * @param spacing        Override spacing scale directly.
 * @param radius         Override border radius scale.
 * @param elevation      Override elevation tokens.
 * @param content        Composable subtree.
 */
@Composable
fun ChatTheme(
    useDarkTheme: Boolean = isSystemInDarkTheme(),
    density: ChatDensity = ChatDensity.Comfortable,
    colors: ChatColors = if (useDarkTheme) ChatColors.dark else ChatColors.light,
    typography: ChatTypography = ChatTypography.default,
    spacing: ChatSpacing = ChatSpacing.default,
    radius: ChatRadius = ChatRadius.default,
    elevation: ChatElevation = ChatElevation.default,
    content: @Composable () -> Unit
) {
    // Both the density value and its resolved tokens are provided, so readers don't have to
    // resolve them again.
    val densityTokens = ChatDensityTokens.forDensity(density)

    // If colors is passed explicitly, useDarkTheme no longer picks the chat palette. It still
    // picks the Material3 base scheme and the LocalUseDarkTheme value, so the two should be kept
    // in agreement.
    CompositionLocalProvider(
        LocalChatColors provides colors,
        LocalChatTypography provides typography,
        LocalChatSpacing provides spacing,
        LocalChatRadius provides radius,
        LocalChatElevation provides elevation,
        LocalChatDensity provides density,
        LocalChatDensityTokens provides densityTokens,
        LocalUseDarkTheme provides useDarkTheme
    ) {
        // Nested inside the providers so content sees both the chat locals and the mapped
        // Material3 theme. It applies only to this subtree.
        MaterialTheme(
            colorScheme = colors.toMaterial3ColorScheme(useDarkTheme),
            typography = typography.toMaterial3Typography(),
            content = content
        )
    }
}

// ─── Material3 adapters ─────────────────────────────────────────────────────

/**
 * Maps [ChatColors] to Material3 [ColorScheme] so Material3 composables
 * (Scaffold, TopAppBar, AlertDialog…) inside chat pick up correct defaults.
 * Roles not mapped here keep the values of the base light or dark scheme.
 */
fun ChatColors.toMaterial3ColorScheme(useDarkTheme: Boolean): ColorScheme {
    // The base follows useDarkTheme, not colors, so unmapped roles such as tertiary come from the
    // stock light or dark scheme.
    val base = if (useDarkTheme) darkColorScheme() else lightColorScheme()
    // Some roles share one chat colour: onError uses onPrimary, so changing onPrimary changes
    // both.
    return base.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = primary,
        secondary = secondary,
        onSecondary = onSecondary,
        secondaryContainer = secondarySoft,
        onSecondaryContainer = secondary,
        background = background,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = surfaceMuted,
        onSurfaceVariant = textSecondary,
        inverseSurface = text,
        inverseOnSurface = textInverse,
        error = danger,
        onError = onPrimary,
        errorContainer = dangerSoft,
        onErrorContainer = danger,
        outline = border,
        outlineVariant = borderStrong,
        scrim = overlay,
    )
}

/**
 * Maps [ChatTypography] to Material3 [Typography] for any Material3
 * text style usages inside the chat subtree.
 */
fun ChatTypography.toMaterial3Typography(): Typography {
    // Material3 has more slots than the chat scale. displayMedium, displaySmall and headlineSmall
    // reuse headlineLarge, headlineMedium and titleLarge.
    return Typography(
        displayLarge = displayLarge,
        displayMedium = headlineLarge,
        displaySmall = headlineMedium,
        headlineLarge = headlineLarge,
        headlineMedium = headlineMedium,
        headlineSmall = titleLarge,
        titleLarge = titleLarge,
        titleMedium = titleMedium,
        titleSmall = titleSmall,
        bodyLarge = bodyLarge,
        bodyMedium = bodyMedium,
        bodySmall = bodySmall,
        labelLarge = labelLarge,
        labelMedium = labelMedium,
        labelSmall = labelSmall
    )
}
