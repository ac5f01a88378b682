package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
 * onDismiss goes both to the Dialog, for back press or an outside tap, and to the content.
 */
@Composable
private fun MessageActionsDialog(
    message: ChatMessage,
    canEdit: Boolean,
    onCopy: () -> Unit,
    onCopyLink: () -> Unit,
    onToggleStarred: () -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onInfo: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Copying is offered only for non-empty text messages without media.
    val showCopy = message.mediaRef == null && message.plaintext.isNotEmpty()
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(MidavelChat.spacing.md),
            color = MidavelChat.colors.surface,
        ) {
            MessageActionsDialogContent(
                showCopy = showCopy,
                onCopy = onCopy,
                onCopyLink = onCopyLink,
                onReply = onReply,
                canEdit = canEdit,
                onEdit = onEdit,
                message = message,
                onToggleStarred = onToggleStarred,
                onInfo = onInfo,
                onDelete = onDelete,
                onDismiss = onDismiss,
            )
        }
    }
}

@Composable
private fun MessageInfoDialog(
    message: ChatMessage,
    onDismiss: () -> Unit,
) {
    // Rows are built from the message outside the Dialog, on every composition of this function.
    val rows = messageInfoRowsFor(message)
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(MidavelChat.spacing.md),
            color = MidavelChat.colors.surface,
        ) {
            MessageInfoDialogContent(rows = rows, onDismiss = onDismiss)
        }
    }
}

@Composable
private fun MessageInfoRow(
    label: String,
    value: String,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all leftover width, so the value keeps its natural width at the row's
        // end and a long label is squeezed first.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MidavelChat.colors.textSecondary,
            style = MidavelChat.typography.bodyMedium,
        )
        // The value is limited to one line, so a long value is cut off rather than wrapping and
        // making the row taller.
        Text(
            text = value,
            color = MidavelChat.colors.text,
            maxLines = 1,
            style = MidavelChat.typography.bodyMedium,
        )
    }
}

@Composable
private fun MessageActionRow(
    label: String,
    onClick: () -> Unit,
    isDestructive: Boolean = false,
) {
    val color = if (isDestructive) MidavelChat.colors.danger else MidavelChat.colors.text
    // clickable comes before padding so the padded area is also part of the touch target; swapping
    // them would shrink it to the text bounds.
    Text(
        text = label,
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
        color = color,
        style = MidavelChat.typography.bodyMedium,
    )
}
