package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.AttachmentUiState
import ai.midavel.chat.client.shared.nav.chat.SendState
import ai.midavel.chat.uikit.components.ChatIconButtonSize
import ai.midavel.chat.uikit.components.ChatIconButton
import ai.midavel.chat.uikit.components.ChatTextField
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Input bar below the thread. It stacks optional emoji, edit, reply, attachment-status and length
 * rows above the attach, voice, text field and send row. It holds no state of its own: all text
 * and actions come from the caller.
 */
@Composable
private fun ComposeBar(
    draft: String,
    onDraftChange: (String) -> Unit,
    sendState: SendState,
    attachmentState: AttachmentUiState,
    replyPreview: String?,
    editPreview: String?,
    onCancelReply: () -> Unit,
    onJumpToReplyTarget: (() -> Unit)?,
    onJumpToEditTarget: (() -> Unit)?,
    onCancelEdit: () -> Unit,
    onAttach: () -> Unit,
    onVoiceNote: () -> Unit,
    onSend: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MidavelChat.colors.surface)
            .windowInsetsPadding(WindowInsets.ime)
            .padding(horizontal = MidavelChat.spacing.md, vertical = MidavelChat.spacing.sm),
    ) {
        if (shouldShowEmojiShortcuts(draft, editPreview, replyPreview, attachmentState)) {
            // Keyed on draft so each tap appends to the current text. Without that key the lambda
            // would keep an old draft and drop text typed since.
            val onTapEmoji = remember(draft, onDraftChange) {
                { emoji: String ->
                    onDraftChange(draft + emoji)
                }
            }
            EmojiShortcutRow(onTapEmoji = onTapEmoji)
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        }
        if (editPreview != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            ) {
                // The jump action is optional. With no callback the label is not clickable at all,
                // not just a no-op.
                Text(
                    text = composeBarEditPreviewLabel(editPreview),
                    style = MidavelChat.typography.labelSmall,
                    color = MidavelChat.colors.primary,
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (onJumpToEditTarget != null) Modifier.clickable(onClick = onJumpToEditTarget) else Modifier),
                )
                ChatIconButton(
                    onClick = onCancelEdit,
                    contentDescription = composeBarCancelEditContentDescription(),
                    size = ChatIconButtonSize.Sm,
                ) {
                    // Null because the button already has its own description, so screen readers
                    // do not read it twice.
                    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                }
            }
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        }
        // Edit takes precedence: while editing, the reply row stays hidden even if a reply preview
        // is set.
        if (replyPreview != null && editPreview == null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            ) {
                Text(
                    text = composeBarReplyPreviewLabel(replyPreview),
                    style = MidavelChat.typography.labelSmall,
                    color = MidavelChat.colors.primary,
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (onJumpToReplyTarget != null) Modifier.clickable(onClick = onJumpToReplyTarget) else Modifier),
                )
                ChatIconButton(
                    onClick = onCancelReply,
                    contentDescription = composeBarCancelReplyContentDescription(),
                    size = ChatIconButtonSize.Sm,
                ) {
                    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                }
            }
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        }
        attachmentStatusText(attachmentState)?.let { statusText ->
            Text(
                text = statusText,
                style = MidavelChat.typography.labelSmall,
                color = MidavelChat.colors.textSecondary,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        }
        // A null label shows no counter row. Keep 4096 in step with the colour check and the send
        // button's limit below.
        composeBarLengthCounterLabel(
            length = draft.length,
            max = 4096,
            warningThreshold = 3500,
        )?.let { counterLabel ->
            Text(
                text = counterLabel,
                style = MidavelChat.typography.labelSmall,
                color = if (draft.length > 4096) {
                    MidavelChat.colors.danger
                } else {
                    MidavelChat.colors.textSecondary
                },
                maxLines = 1,
            )
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Attach is blocked only while an upload is in progress. It stays enabled while a
            // message is sending.
            ChatIconButton(
                onClick = onAttach,
                contentDescription = composeBarAttachContentDescription(),
                size = ChatIconButtonSize.Md,
                enabled = attachmentState !is AttachmentUiState.Uploading,
            ) {
                Icon(imageVector = Icons.Filled.AttachFile, contentDescription = null)
            }
            Spacer(modifier = Modifier.width(MidavelChat.spacing.xs))
            // Voice notes are also blocked while a message is sending, unlike attach.
            ChatIconButton(
                onClick = onVoiceNote,
                contentDescription = composeBarRecordVoiceNoteContentDescription(),
                size = ChatIconButtonSize.Md,
                enabled = attachmentState !is AttachmentUiState.Uploading &&
                    sendState !is SendState.Sending,
            ) {
                Icon(imageVector = Icons.Filled.Mic, contentDescription = null)
            }
            Spacer(modifier = Modifier.width(MidavelChat.spacing.xs))
            ChatTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier.weight(1f),
                placeholder = composeBarPlaceholder(),
                singleLine = false,
            )
            Spacer(modifier = Modifier.width(MidavelChat.spacing.xs))
            // Sending needs either non-blank text or a ready attachment. A whitespace-only draft
            // with a ready attachment still sends. A draft of 4097 characters disables send even
            // with an attachment.
            ChatIconButton(
                onClick = onSend,
                contentDescription = composeBarSendContentDescription(),
                size = ChatIconButtonSize.Md,
                enabled = (draft.isNotBlank() || attachmentState is AttachmentUiState.Ready) &&
                    sendState !is SendState.Sending &&
                    draft.length <= 4096,
            ) {
                Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null)
            }
        }
    }
}
