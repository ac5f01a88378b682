/*
 * Declares one static composition local per chat theme token; ChatTheme provides them all, and
 * reading any of them outside it throws, except the dark-theme flag.
 */
package ai.midavel.chat.uikit.theme

import androidx.compose.runtime.staticCompositionLocalOf

// ─── CompositionLocals ───────────────────────────────────────────────────────

val LocalChatColors =
    staticCompositionLocalOf<ChatColors> {
        // This factory runs only when no provider sits above the reader, so a missing ChatTheme
        // fails fast instead of drawing with guessed colours.
        error("LocalChatColors not provided — wrap your content in ChatTheme { ... }")
    }

val LocalChatTypography =
    staticCompositionLocalOf<ChatTypography> {
        error("LocalChatTypography not provided — wrap your content in ChatTheme { ... }")
    }

val LocalChatSpacing =
    staticCompositionLocalOf<ChatSpacing> {
        error("LocalChatSpacing not provided — wrap your content in ChatTheme { ... }")
    }

val LocalChatRadius =
    staticCompositionLocalOf<ChatRadius> {
        error("LocalChatRadius not provided — wrap your content in ChatTheme { ... }")
    }

val LocalChatElevation =
    staticCompositionLocalOf<ChatElevation> {
        error("LocalChatElevation not provided — wrap your content in ChatTheme { ... }")
    }

val LocalChatDensity =
    staticCompositionLocalOf<ChatDensity> {
        error("LocalChatDensity not provided — wrap your content in ChatTheme { ... }")
    }

/**
 * ChatTheme derives this from LocalChatDensity, so the two stay consistent only when set together.
 */
val LocalChatDensityTokens =
    staticCompositionLocalOf<ChatDensityTokens> {
        error("LocalChatDensityTokens not provided — wrap your content in ChatTheme { ... }")
    }

val LocalUseDarkTheme =
    staticCompositionLocalOf<Boolean> {
        // Unlike the other locals, this falls back to light mode without ChatTheme.
        false
    }
