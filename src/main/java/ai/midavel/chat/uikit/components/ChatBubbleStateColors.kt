package ai.midavel.chat.uikit.components

import androidx.compose.ui.graphics.Color

/**
 * Per-state color set for a chat bubble.
 *
 * @property container the background color for the bubble surface.
 * @property text the color for the main message body text.
 * @property timestamp the color for the timestamp metadata text.
 */
public data class ChatBubbleStateColors(
    val container: Color,
    val text: Color,
    val timestamp: Color,
)
