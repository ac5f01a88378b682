/*
 * Renders the thread header's overflow sheet as a titled column of action rows, each pairing a
 * label with one constructor callback. Pin, mute and archive rows come first, then starred
 * messages and an optional rename row, then the destructive clear, optional leave-group and delete
 * rows, with cancel last. Calling invoke draws the sheet from the flags the instance was built
 * with.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Content of the thread header's overflow action sheet. */
internal class ThreadHeaderActionsContent(
    private val pinned: Boolean,
    private val onTogglePinned: () -> Unit,
    private val muted: Boolean,
    private val onToggleMuted: () -> Unit,
    private val archived: Boolean,
    private val onToggleArchived: () -> Unit,
    private val onShowStarred: () -> Unit,
    /** Whether the rename row is shown. */
    private val canRename: Boolean,
    private val kind: Kind?,
    private val onRename: () -> Unit,
    private val onClear: () -> Unit,
    /** Whether the leave-group row is shown. */
    private val canLeaveGroup: Boolean,
    private val onLeaveGroup: () -> Unit,
    private val onDelete: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    /**
     * All values are read-only constructor properties, so a changed pinned, muted or archived
     * state only shows in a new instance.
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
                modifier = Modifier.padding(
                    horizontal = MidavelChat.spacing.lg,
                    vertical = MidavelChat.spacing.sm,
                ),
                style = MidavelChat.typography.titleMedium,
                color = MidavelChat.colors.text,
            )
            // Toggle rows label the action according to the current state.
            ThreadHeaderActionRow(conversationActionPinToggleLabel(pinned), onTogglePinned)
            ThreadHeaderActionRow(conversationActionMuteToggleLabel(muted), onToggleMuted)
            ThreadHeaderActionRow(conversationActionArchiveToggleLabel(archived), onToggleArchived)
            ThreadHeaderActionRow(threadHeaderStarredMessagesLabel(), onShowStarred)
            if (canRename) {
                // The row reuses the rename dialog's title for the same kind, so the row and the
                // dialog it opens show the same wording; kind is passed through as is, even when
                // null.
                ThreadHeaderActionRow(renameDialogCopyFor(kind).title, onRename)
            }
            // Clear, leave-group and delete are the only rows marked destructive.
            ThreadHeaderActionRow(conversationActionClearChatLabel(), onClear, isDestructive = true)
            if (canLeaveGroup) {
                ThreadHeaderActionRow(threadHeaderLeaveGroupLabel(), onLeaveGroup, isDestructive = true)
            }
            ThreadHeaderActionRow(conversationActionDeleteConversationLabel(), onDelete, isDestructive = true)
            // Cancel is placed last and uses the dismiss callback rather than a conversation
            // action.
            ThreadHeaderActionRow(conversationActionCancelLabel(), onDismiss)
        }
    }
}
