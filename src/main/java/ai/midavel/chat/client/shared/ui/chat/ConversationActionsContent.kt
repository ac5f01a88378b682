package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Calling the instance renders the actions list; each row just forwards to its callback.
 */
internal class ConversationActionsContent(
    private val conversation: Conversation,
    private val onMarkRead: () -> Unit,
    private val onMarkUnread: () -> Unit,
    private val onTogglePinned: () -> Unit,
    private val onToggleMuted: () -> Unit,
    private val onToggleArchived: () -> Unit,
    private val onCopyPeerId: (() -> Unit)?,
    private val onClear: () -> Unit,
    private val onDelete: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(vertical = MidavelChat.spacing.sm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = conversationActionsDialogTitle(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.titleMedium,
                modifier = Modifier.padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.sm),
            )
            // Exactly one of the two read rows is shown; any unreadCount of zero or below offers
            // mark-as-unread.
            if (conversation.unreadCount > 0) {
                ConversationActionRow(conversationActionMarkAsReadLabel(), onMarkRead)
            } else {
                ConversationActionRow(conversationActionMarkAsUnreadLabel(), onMarkUnread)
            }
            ConversationActionRow(
                label = conversationActionPinToggleLabel(conversation.pinned),
                onClick = onTogglePinned,
            )
            // A timed mute can lapse, so the label is evaluated against a live clock.
            val actionsNowMs by rememberLiveNowMs()
            // The mute label follows the flag combined with mutedUntilMs at the live clock, not
            // conversation.muted alone, so it can change while the sheet stays open.
            val isEffectivelyMutedForActions = conversation.muted.effectiveMuted(conversation.mutedUntilMs, actionsNowMs)
            ConversationActionRow(
                label = conversationActionMuteToggleLabel(isEffectivelyMutedForActions),
                onClick = onToggleMuted,
            )
            ConversationActionRow(
                label = conversationActionArchiveToggleLabel(conversation.archived),
                onClick = onToggleArchived,
            )
            // Both conditions are needed: group conversations never get this row, even when a
            // callback is supplied.
            if (onCopyPeerId != null && conversation.kind == Kind.OneOnOne) {
                ConversationActionRow(conversationActionCopyPeerIdLabel(), onCopyPeerId)
            }
            // Clear and delete are the only rows marked destructive.
            ConversationActionRow(conversationActionClearChatLabel(), onClear, destructive = true)
            ConversationActionRow(
                conversationActionDeleteConversationLabel(),
                onDelete,
                destructive = true,
            )
            // Cancel only calls onDismiss and changes nothing in the conversation.
            ConversationActionRow(conversationActionCancelLabel(), onDismiss)
        }
    }
}
