/*
 * Builds the conversation action sheet as a Compose column: a title, then one row per action, each
 * row wired to a callback the caller supplies. The class holds a conversation snapshot plus the
 * callbacks, and invoking it inside a composable renders the rows in a fixed order. It picks the
 * read/unread row and the toggle labels from the conversation's current flags. Top-level functions
 * return the plain English text for every row.
 */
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
 * Holds no state of its own; every tap is forwarded to the matching callback, and passing null for
 * onCopyPeerId removes the copy row.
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
    /**
     * As an operator invoke, an instance is rendered by calling it like a function, for example
     * content(), and the annotation limits that call to other composables.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(vertical = MidavelChat.spacing.sm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = threadHeaderOverflowSheetTitle(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.titleMedium,
                modifier = Modifier.padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.sm),
            )
            // Only one of the two read rows appears: unreadCount 3 shows "Mark as read", while 0
            // shows "Mark as unread".
            if (conversation.unreadCount > 0) {
                ThreadHeaderActionRow(conversationActionMarkAsReadLabel(), onMarkRead)
            } else {
                ThreadHeaderActionRow(conversationActionMarkAsUnreadLabel(), onMarkUnread)
            }
            ThreadHeaderActionRow(
                label = conversationActionPinToggleLabel(conversation.pinned),
                onClick = onTogglePinned,
            )
            // A timed mute can lapse, so the label is evaluated against a live clock.
            val actionsNowMs by rememberLiveNowMs()
            // The mute label uses this result rather than conversation.muted directly, and it is
            // recomputed whenever actionsNowMs changes.
            val isEffectivelyMutedForActions = effectiveMuted(conversation.muted, conversation.mutedUntilMs, actionsNowMs)
            ThreadHeaderActionRow(
                label = conversationActionMuteToggleLabel(isEffectivelyMutedForActions),
                onClick = onToggleMuted,
            )
            ThreadHeaderActionRow(
                label = conversationActionArchiveToggleLabel(conversation.archived),
                onClick = onToggleArchived,
            )
            // Both checks must pass, so a group chat hides the row even when a callback is given.
            // onCopyPeerId can be smart-cast to non-null here because it is a private val.
            if (onCopyPeerId != null && conversation.kind == Kind.OneOnOne) {
                ThreadHeaderActionRow(conversationActionCopyPeerIdLabel(), onCopyPeerId)
            }
            // Clear and delete are the only rows passed isDestructive = true, and they sit just
            // above Cancel.
            ThreadHeaderActionRow(conversationActionClearChatLabel(), onClear, isDestructive = true)
            ThreadHeaderActionRow(
                conversationActionDeleteConversationLabel(),
                onDelete,
                isDestructive = true,
            )
            // Cancel is the last row and only calls onDismiss.
            ThreadHeaderActionRow(conversationActionCancelLabel(), onDismiss)
        }
    }
}

// Row labels of the conversation actions, shared by the chat list's long-press dialog and the
// thread header's overflow dialog. Toggle labels name the action a tap takes.

fun conversationActionMarkAsReadLabel(): String = "Mark as read"

fun conversationActionMarkAsUnreadLabel(): String = "Mark as unread"

/**
 * For example, pinned = true yields "Unpin chat", since tapping a pinned chat unpins it.
 */
fun conversationActionPinToggleLabel(pinned: Boolean): String = if (pinned) "Unpin chat" else "Pin chat"

fun conversationActionMuteToggleLabel(muted: Boolean): String = if (muted) "Unmute chat" else "Mute chat"

fun conversationActionArchiveToggleLabel(archived: Boolean): String =
    if (archived) "Unarchive chat" else "Archive chat"

fun conversationActionCopyPeerIdLabel(): String = "Copy user ID"

fun conversationActionClearChatLabel(): String = "Clear chat"

fun conversationActionDeleteConversationLabel(): String = "Delete chat"

fun conversationActionCancelLabel(): String = "Cancel"
