package ai.midavel.chat.uikit.components

import androidx.compose.ui.graphics.Color

/** Surface colors and glyph for a toast. */
data class ToastColors(val background: Color, val foreground: Color, val glyph: String)
