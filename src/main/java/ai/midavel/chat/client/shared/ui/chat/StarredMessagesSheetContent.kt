/*
 * Renders a column of starred chat messages: a title built from the message count, then either an
 * empty-state hint or one row per message, then a close action. Tapping a row passes that
 * message's id to onJumpToMessage, long-pressing passes it to onUnstarMessage, and the close row
 * calls onDismiss.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun StarredMessagesSheetContent(
    messages: List<ChatMessage>,
    onJumpToMessage: (messageId: String) -> Unit,
    onUnstarMessage: (messageId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(vertical = MidavelChat.spacing.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title gets the list size, so an empty list shows a count of zero above the empty
        // hint.
        val count = messages.size
        Text(
            text = starredMessagesSheetTitle(messageCount = count),
            modifier = Modifier.padding(
                horizontal = MidavelChat.spacing.lg,
                vertical = MidavelChat.spacing.sm,
            ),
            style = MidavelChat.typography.titleMedium,
            color = MidavelChat.colors.text,
        )

        if (messages.isEmpty()) {
            Text(
                text = starredMessagesSheetEmptyHint(),
                modifier = Modifier.padding(
                    horizontal = MidavelChat.spacing.lg,
                    vertical = MidavelChat.spacing.md,
                ),
                style = MidavelChat.typography.bodyMedium,
                color = MidavelChat.colors.textMuted,
            )
        } else {
            // Rows follow the list's order, and each lambda captures its own msg, so a callback
            // reports the id of the row it belongs to.
            messages.forEach { msg ->
                val preview = starredMessagePreview(message = msg)
                val timeLabel = formatFullTimestamp(epochMs = msg.sentAtMs)
                StarredMessageRow(
                    preview = preview,
                    timestamp = timeLabel,
                    onClick = { onJumpToMessage(msg.id) },
                    onLongClick = { onUnstarMessage(msg.id) },
                )
            }
        }

        // The close row is outside the if/else, so it shows whether the list is empty or not.
        ThreadHeaderActionRow(
            label = sheetCloseLabel(),
            onClick = onDismiss,
        )
    }
}
