package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatIconButton
import ai.midavel.chat.uikit.components.ChatIconButtonSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Emojis offered as one-tap shortcuts.
private val EMOJI_QUICK_SHORTCUTS = listOf("❤️", "👍", "😂", "🎉", "😢", "🙏")

@Composable
private fun EmojiShortcutRow(onTapEmoji: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Buttons follow list order, spread evenly across the row.
        for (emoji in EMOJI_QUICK_SHORTCUTS) {
            // Keyed on callback and emoji, so each button keeps one click lambda across
            // recompositions and picks up a new callback when the parent passes one.
            val handleClick = remember(onTapEmoji, emoji) { { onTapEmoji(emoji) } }
            ChatIconButton(
                onClick = handleClick,
                contentDescription = composeBarInsertEmojiContentDescription(emoji),
                size = ChatIconButtonSize.Sm,
            ) {
                Text(emoji)
            }
        }
    }
}
