package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog

/**
 * Rows call only their own callback, never onDismiss, so the dialog stays open after an action
 * unless the caller hides it.
 */
@Composable
private fun ThreadHeaderActionsDialog(
    pinned: Boolean,
    muted: Boolean,
    archived: Boolean,
    canRename: Boolean,
    kind: Kind,
    canLeaveGroup: Boolean,
    onTogglePinned: () -> Unit,
    onToggleMuted: () -> Unit,
    onToggleArchived: () -> Unit,
    onShowStarred: () -> Unit,
    onRename: () -> Unit,
    onClear: () -> Unit,
    onLeaveGroup: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss, the same as the Cancel row.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(MidavelChat.spacing.md),
            color = MidavelChat.colors.surface,
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = MidavelChat.spacing.sm)) {
                Text(
                    modifier = Modifier.padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.sm),
                    text = "Conversation actions",
                    color = MidavelChat.colors.text,
                    style = MidavelChat.typography.titleMedium,
                )
                // Labels show the opposite of the current state, because each callback flips that
                // state.
                ThreadHeaderActionRow(if (pinned) "Unpin chat" else "Pin chat", onTogglePinned)
                ThreadHeaderActionRow(if (muted) "Unmute chat" else "Mute chat", onToggleMuted)
                ThreadHeaderActionRow(if (archived) "Unarchive chat" else "Archive chat", onToggleArchived)
                ThreadHeaderActionRow("Starred messages", onShowStarred)
                if (canRename) {
                    // Every kind other than CHANNEL is worded as a group.
                    ThreadHeaderActionRow("Change ${if (kind == Kind.CHANNEL) "channel" else "group"} name", onRename)
                }
                ThreadHeaderActionRow(if (kind == Kind.CHANNEL) "Empty channel" else "Empty chat", onClear)
                // When the flag is false the row is left out entirely rather than disabled.
                if (canLeaveGroup) {
                    ThreadHeaderActionRow("Leave group", onLeaveGroup, isDestructive = true)
                }
                ThreadHeaderActionRow("Delete chat", onDelete, isDestructive = true)
                ThreadHeaderActionRow("Cancel", onDismiss)
            }
        }
    }
}

/**
 * The click target spans the full row width, including padding, not just the text.
 */
@Composable
private fun ThreadHeaderActionRow(label: String, onClick: () -> Unit, isDestructive: Boolean = false) {
    val textColor = if (isDestructive) MidavelChat.colors.danger else MidavelChat.colors.text
    Text(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
        text = label,
        color = textColor,
        style = MidavelChat.typography.bodyMedium,
    )
}

/**
 * Tap and long press are separate actions; the preview is cut to three lines and the timestamp to
 * one.
 */
@Composable
private fun StarredMessageRow(preview: String, timestamp: String, onClick: () -> Unit, onLongClick: () -> Unit) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
        verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = preview,
            color = MidavelChat.colors.text,
            maxLines = 3,
            style = MidavelChat.typography.bodyMedium,
        )
        Text(
            text = timestamp,
            color = MidavelChat.colors.textMuted,
            maxLines = 1,
            style = MidavelChat.typography.labelSmall,
        )
    }
}

// Voice notes show only their label; other media append the attachment label to any text.
fun starredMessagePreview(message: ChatMessage): String =
    when {
        // Voice is checked first, so a voice note shows only its label and any text it carries is
        // dropped; moving this below the blank check would change that.
        message.mediaRef != null && isVoiceMediaContentType(message.mediaRef.contentType) -> mediaVoiceNoteReadyLabel()
        message.mediaRef != null && message.plaintext.isBlank() -> mediaAttachmentReadyLabel()
        // Text comes first, then a blank line, then the attachment label.
        message.mediaRef != null -> "${message.plaintext}\n\n${mediaAttachmentReadyLabel()}"
        else -> message.plaintext
    }
