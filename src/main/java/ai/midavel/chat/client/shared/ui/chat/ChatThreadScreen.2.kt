package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun archiveToggleClick(
    headerActionsConversation: Conversation?,
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    showHeaderActionsDelegate: MutableState<Boolean>,
    toastHostState: ChatToastHostState,
) {
    // Toggles the current state. A null conversation or a null flag counts as not archived, so the
    // click archives.
    val target = headerActionsConversation?.archived != true
    component.setArchived(target)
    setHeaderActionsVisible(showHeaderActionsDelegate, false)
    // The toast runs in the scope, so the click handler returns without waiting for it.
    coroutineScope.launch {
        // The toast gets the same target that was sent to the component, so it matches the
        // requested state rather than a re-read one.
        archiveToast(toastHostState, target)
    }
}

private fun readMembersSheetSelfUserId(membersSheetSelfUserIdDelegate: State<String?>): String? = membersSheetSelfUserIdDelegate.value

private fun onMemberPicked(
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    showMembersSheetDelegate: MutableState<Boolean>,
    memberUserId: String,
) {
    component.startOneOnOneWithPeer(memberUserId)
    coroutineScope.launch {
        oneOnOneToast(toastHostState)
    }
    setMembersSheetVisible(showMembersSheetDelegate, false)
}

private fun onPeerIdSubmitted(
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    conversationSnapshotDelegate: State<Conversation?>,
    toastHostState: ChatToastHostState,
    rawInput: String,
) {
    val v = validatePeerUserIdInput(rawInput)
    // Input that fails validation is dropped with no call and no toast. Only the trimmed form is
    // classified and sent.
    if (v is PeerUserIdValidation.Valid) {
        val rosterSnapshot =
            readConversationSnapshot(conversationSnapshotDelegate)
                ?.memberUserIds
                .orEmpty()
        // The outcome is classified against the roster as it was before the add, so the toast
        // reflects whether the user was already a member. A missing conversation counts as an
        // empty roster.
        val outcome = classifyAddMember(rosterSnapshot, v.trimmed)
        component.addGroupMember(v.trimmed)
        coroutineScope.launch {
            groupMemberAddedToast(toastHostState, outcome)
        }
    }
}

private fun onRowCopied(
    clipboardManager: androidx.compose.ui.platform.ClipboardManager,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    row: String,
) {
    // The copy happens before the toast is launched, so the toast only appears after the text is
    // on the clipboard.
    clipboardManager.setText(AnnotatedString(row))
    coroutineScope.launch {
        rowCopiedToast(toastHostState)
    }
}

private fun onStarredMessageJump(
    component: ChatThreadComponent,
    showStarredSheetDelegate: MutableState<Boolean>,
    messageId: String,
) {
    // The sheet is hidden before the scroll is requested, so the sheet does not cover the message
    // being jumped to.
    setStarredSheetVisible(showStarredSheetDelegate, false)
    component.requestScrollToMessage(messageId)
}

private fun onStarredMessageUnstar(
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    messageId: String,
) {
    component.setMessageStarred(messageId, starred = false)
    coroutineScope.launch {
        starUnsetToast(toastHostState)
    }
}

private fun readDraftTitle(draftTitleDelegate: MutableState<String>): String = draftTitleDelegate.value

private fun writeDraftTitle(draftTitleDelegate: MutableState<String>, s: String) {
    draftTitleDelegate.value = s
}

@Composable
private fun ThreadMembersSheet(
    rows: List<String>,
    canAddMember: Boolean,
    canRemoveMembers: Boolean,
    selfUserId: String?,
    onAddMember: (String) -> Unit,
    onRequestRemoveMember: (String) -> Unit,
    onLongPressRow: (String) -> Unit,
    onCopyRow: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft is remembered outside the Dialog, so it starts empty whenever this sheet enters
    // composition.
    val addMemberDraftDelegate = remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(MidavelChat.spacing.md),
            color = MidavelChat.colors.surface,
        ) {
            threadMembersBody(rows, selfUserId, onLongPressRow, onCopyRow, canAddMember, onDismiss, canRemoveMembers, onRequestRemoveMember, addMemberDraftDelegate, onAddMember)
        }
    }
}

@Composable
private fun StarredMessagesSheet(messages: List<ChatMessage>, onJumpToMessage: (String) -> Unit, onUnstarMessage: (String) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(MidavelChat.spacing.md),
            color = MidavelChat.colors.surface,
        ) {
            starredMessagesBody(messages, onJumpToMessage, onUnstarMessage, onDismiss)
        }
    }
}

// Content of the thread members dialog.
@Composable
private fun threadMembersBody(
    rows: List<String>,
    selfUserId: String?,
    onLongPressRow: (String) -> Unit,
    onCopyRow: (String) -> Unit,
    canAddMember: Boolean,
    onDismiss: () -> Unit,
    canRemoveMembers: Boolean,
    onRequestRemoveMember: (String) -> Unit,
    addMemberDraftDelegate: MutableState<String>,
    onAddMember: (String) -> Unit,
) {
}

internal fun readAddMemberDraft(addMemberDraftDelegate: MutableState<String>): String = addMemberDraftDelegate.value

internal fun writeAddMemberDraft(addMemberDraftDelegate: MutableState<String>, s: String) {
    addMemberDraftDelegate.value = s
}

// Content of the starred messages dialog.
@Composable
private fun starredMessagesBody(messages: List<ChatMessage>, onJumpToMessage: (String) -> Unit, onUnstarMessage: (String) -> Unit, onDismiss: () -> Unit) {
}
