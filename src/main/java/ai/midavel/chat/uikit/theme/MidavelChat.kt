package ai.midavel.chat.uikit.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Entry point to the design tokens: `MidavelChat.colors`, `.typography`, `.spacing`, `.radius`
 * and `.elevation` read the values the nearest [ChatTheme] provides, and `MidavelChat { … }`
 * wraps content in a [ChatTheme] with its defaults.
 */
object MidavelChat {
    /** Colour slots of the current theme. */
    val colors: ChatColors
        @Composable @ReadOnlyComposable
        get() = LocalChatColors.current

    /** Text styles of the current theme. */
    val typography: ChatTypography
        @Composable @ReadOnlyComposable
        get() = LocalChatTypography.current

    /** Spacing scale of the current theme. */
    val spacing: ChatSpacing
        @Composable @ReadOnlyComposable
        get() = LocalChatSpacing.current

    /** Corner radius scale of the current theme. */
    val radius: ChatRadius
        @Composable @ReadOnlyComposable
        get() = LocalChatRadius.current

    /** Elevation steps of the current theme. */
    val elevation: ChatElevation
        @Composable @ReadOnlyComposable
        get() = LocalChatElevation.current

    /** Wraps [content] in a [ChatTheme] with every argument at its default. */
    @Composable
    operator fun invoke(content: @Composable () -> Unit) {
        ChatTheme(content = content)
    }
}
