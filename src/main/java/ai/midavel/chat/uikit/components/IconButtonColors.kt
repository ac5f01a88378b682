package ai.midavel.chat.uikit.components

import androidx.compose.ui.graphics.Color

/**
 * Resolved color set for an icon button in its current visual state.
 *
 * @property container the background color.
 * @property content the icon tint color.
 */
internal data class IconButtonColors(
    val container: Color,
    val content: Color,
)
