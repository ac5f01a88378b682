package ai.midavel.chat.uikit.components

import androidx.compose.ui.graphics.Color

/**
 * Resolved color set for a chip in its current visual state.
 *
 * @property container the chip background color.
 * @property content the chip foreground color.
 * @property border the chip border color.
 */
internal data class ChipColors(
    val container: Color,
    val content: Color,
    val border: Color,
)
