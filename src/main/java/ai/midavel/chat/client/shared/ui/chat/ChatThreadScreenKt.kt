package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.nav.chat.AttachmentUiState
import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.client.shared.nav.chat.MediaDownloadUiState
import ai.midavel.chat.client.shared.nav.chat.SendState
import ai.midavel.chat.sdk.presence.dto.PresenceSnapshotResponse
import ai.midavel.chat.uikit.components.ChatToastHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Top-level helpers for the chat thread screen: state readers and writers for the screen's
// remembered values, and the click actions for message and header menus.

internal fun readMessages(messages: State<List<ChatMessage>>): List<ChatMessage> = messages.value

/**
 * These read and write helpers are plain wrappers over .value. Reading one during composition
 * subscribes the caller to changes, the same as a direct read.
 */
private fun readSendState(sendState: State<SendState>): SendState = sendState.value

private fun readAttachmentState(attachmentState: State<AttachmentUiState>): AttachmentUiState = attachmentState.value

internal fun readMediaDownloadState(mediaDownloadState: State<MediaDownloadUiState>): MediaDownloadUiState = mediaDownloadState.value

private fun readDraft(draft: MutableState<String>): String = draft.value

private fun writeDraft(
    draft: MutableState<String>,
    value: String,
) {
    draft.value = value
}

private fun readDraftHydrated(draftHydrated: MutableState<Boolean>): Boolean = draftHydrated.value

private fun writeDraftHydrated(
    draftHydrated: MutableState<Boolean>,
    value: Boolean,
) {
    draftHydrated.value = value
}

private fun readPendingSendText(pendingSendText: MutableState<String>): String = pendingSendText.value

private fun writePendingSendText(
    pendingSendText: MutableState<String>,
    value: String,
) {
    pendingSendText.value = value
}

private fun readEditCommitInFlight(editCommitInFlight: MutableState<Boolean>): Boolean = editCommitInFlight.value

private fun writeEditCommitInFlight(
    editCommitInFlight: MutableState<Boolean>,
    value: Boolean,
) {
    editCommitInFlight.value = value
}

private fun readMediaExportAction(mediaExportAction: MutableState<MediaExportAction?>): MediaExportAction? =
    mediaExportAction.value

internal fun writeMediaExportAction(
    mediaExportAction: MutableState<MediaExportAction?>,
    value: MediaExportAction?,
) {
    mediaExportAction.value = value
}

private fun readPendingMessageActions(pendingMessageActions: MutableState<ChatMessage?>): ChatMessage? =
    pendingMessageActions.value

internal fun writePendingMessageActions(
    pendingMessageActions: MutableState<ChatMessage?>,
    value: ChatMessage?,
) {
    pendingMessageActions.value = value
}

private fun readPendingMessageInfo(pendingMessageInfo: MutableState<ChatMessage?>): ChatMessage? =
    pendingMessageInfo.value

private fun writePendingMessageInfo(
    pendingMessageInfo: MutableState<ChatMessage?>,
    value: ChatMessage?,
) {
    pendingMessageInfo.value = value
}

private fun readPendingMessageDelete(pendingMessageDelete: MutableState<ChatMessage?>): ChatMessage? =
    pendingMessageDelete.value

private fun writePendingMessageDelete(
    pendingMessageDelete: MutableState<ChatMessage?>,
    value: ChatMessage?,
) {
    pendingMessageDelete.value = value
}

internal fun readExpandedTimestampMessageId(expandedTimestampMessageId: MutableState<String?>): String? =
    expandedTimestampMessageId.value

internal fun writeExpandedTimestampMessageId(
    expandedTimestampMessageId: MutableState<String?>,
    value: String?,
) {
    expandedTimestampMessageId.value = value
}

private fun readShowHeaderActions(showHeaderActions: MutableState<Boolean>): Boolean = showHeaderActions.value

private fun writeShowHeaderActions(
    showHeaderActions: MutableState<Boolean>,
    value: Boolean,
) {
    showHeaderActions.value = value
}

private fun readShowClearConfirm(showClearConfirm: MutableState<Boolean>): Boolean = showClearConfirm.value

private fun writeShowClearConfirm(
    showClearConfirm: MutableState<Boolean>,
    value: Boolean,
) {
    showClearConfirm.value = value
}

private fun readShowDeleteConfirm(showDeleteConfirm: MutableState<Boolean>): Boolean = showDeleteConfirm.value

private fun writeShowDeleteConfirm(
    showDeleteConfirm: MutableState<Boolean>,
    value: Boolean,
) {
    showDeleteConfirm.value = value
}

private fun readShowMembersSheet(showMembersSheet: MutableState<Boolean>): Boolean = showMembersSheet.value

private fun writeShowMembersSheet(
    showMembersSheet: MutableState<Boolean>,
    value: Boolean,
) {
    showMembersSheet.value = value
}

private fun readShowStarredSheet(showStarredSheet: MutableState<Boolean>): Boolean = showStarredSheet.value

private fun writeShowStarredSheet(
    showStarredSheet: MutableState<Boolean>,
    value: Boolean,
) {
    showStarredSheet.value = value
}

private fun readShowRenameDialog(showRenameDialog: MutableState<Boolean>): Boolean = showRenameDialog.value

private fun writeShowRenameDialog(
    showRenameDialog: MutableState<Boolean>,
    value: Boolean,
) {
    showRenameDialog.value = value
}

private fun readShowMuteDurationPicker(showMuteDurationPicker: MutableState<Boolean>): Boolean =
    showMuteDurationPicker.value

private fun writeShowMuteDurationPicker(
    showMuteDurationPicker: MutableState<Boolean>,
    value: Boolean,
) {
    showMuteDurationPicker.value = value
}

private fun readPendingRemoveMember(pendingRemoveMember: MutableState<String?>): String? =
    pendingRemoveMember.value

private fun writePendingRemoveMember(
    pendingRemoveMember: MutableState<String?>,
    value: String?,
) {
    pendingRemoveMember.value = value
}

private fun readLiveNowMs(liveNowMs: State<Long>): Long = liveNowMs.value

private fun readShowLeaveGroupConfirm(showLeaveGroupConfirm: MutableState<Boolean>): Boolean =
    showLeaveGroupConfirm.value

private fun writeShowLeaveGroupConfirm(
    showLeaveGroupConfirm: MutableState<Boolean>,
    value: Boolean,
) {
    showLeaveGroupConfirm.value = value
}

private fun readPreviousMessageCount(previousMessageCount: MutableState<Int>): Int =
    previousMessageCount.value

private fun writePreviousMessageCount(
    previousMessageCount: MutableState<Int>,
    value: Int,
) {
    previousMessageCount.value = value
}

internal fun readPulseHighlightMessageId(pulseHighlightMessageId: MutableState<String?>): String? =
    pulseHighlightMessageId.value

internal fun writePulseHighlightMessageId(
    pulseHighlightMessageId: MutableState<String?>,
    value: String?,
) {
    pulseHighlightMessageId.value = value
}

internal fun readPulseJob(pulseJob: MutableState<Job?>): Job? =
    pulseJob.value

internal fun writePulseJob(
    pulseJob: MutableState<Job?>,
    value: Job?,
) {
    pulseJob.value = value
}

private fun readShowAttachmentSheet(showAttachmentSheet: MutableState<Boolean>): Boolean =
    showAttachmentSheet.value

private fun writeShowAttachmentSheet(
    showAttachmentSheet: MutableState<Boolean>,
    value: Boolean,
) {
    showAttachmentSheet.value = value
}

private fun readSearchBarVisible(searchBarVisible: MutableState<Boolean>): Boolean =
    searchBarVisible.value

private fun writeSearchBarVisible(
    searchBarVisible: MutableState<Boolean>,
    value: Boolean,
) {
    searchBarVisible.value = value
}

internal fun readThreadSearchQuery(threadSearchQuery: State<String>): String =
    threadSearchQuery.value

private fun readFilteredMessages(filteredMessages: State<List<ChatMessage>>): List<ChatMessage> =
    filteredMessages.value

private fun readConversationSnapshot(conversationSnapshot: State<Conversation?>): Conversation? =
    conversationSnapshot.value

private fun readPeerPresenceSnapshot(peerPresenceSnapshot: State<PresenceSnapshotResponse?>): PresenceSnapshotResponse? =
    peerPresenceSnapshot.value

private fun readPeerTypingSnapshot(peerTypingSnapshot: State<Boolean>): Boolean =
    peerTypingSnapshot.value

private fun copyMessageAction(
    clipboardManager: ClipboardManager,
    activeMessage: ChatMessage,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    clipboardManager.setText(AnnotatedString(activeMessage.plaintext))
    // Showing the toast suspends, so it runs in its own coroutine. The menu below closes right
    // away instead of waiting for the toast to finish.
    coroutineScope.launch {
        copiedMessageNotice(toastHostState = toastHostState)
    }
    // Setting pendingMessageActions to null closes the message action menu. Every message action
    // ends this way.
    writePendingMessageActions(pendingMessageActions, null)
}

private fun copyUrlAction(
    clipboardManager: ClipboardManager,
    firstUrl: UrlMatch,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    // Only the first URL match is copied, even when the message holds several.
    clipboardManager.setText(AnnotatedString(firstUrl.url))
    coroutineScope.launch {
        copiedUrlNotice(toastHostState = toastHostState)
    }
    writePendingMessageActions(pendingMessageActions, null)
}

private fun toggleStarAction(
    activeMessage: ChatMessage,
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    // The flip is based on the message as captured when its menu opened: starred = false sends
    // true. The toast is passed the same value, so it never disagrees with the request.
    val nextStarred = !activeMessage.starred
    component.setMessageStarred(activeMessage.id, nextStarred)
    coroutineScope.launch {
        starToggleNotice(
            toastHostState = toastHostState,
            starred = nextStarred,
        )
    }
    writePendingMessageActions(pendingMessageActions, null)
}

private fun replyAction(
    component: ChatThreadComponent,
    activeMessage: ChatMessage,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    // A reply only records the target id; the draft is left as it is.
    component.setReplyToMessage(activeMessage.id)
    writePendingMessageActions(pendingMessageActions, null)
}

private fun editAction(
    component: ChatThreadComponent,
    activeMessage: ChatMessage,
    coroutineScope: CoroutineScope,
    draft: MutableState<String>,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    component.setEditMessage(activeMessage.id)
    // The composer draft is overwritten with the message's text, so any unsent text already typed
    // there is lost.
    writeDraft(draft, activeMessage.plaintext)
    coroutineScope.launch {
        editStartedNotice(
            component = component,
            activeMessage = activeMessage,
        )
    }
    writePendingMessageActions(pendingMessageActions, null)
}

private fun infoAction(
    activeMessage: ChatMessage,
    pendingMessageInfo: MutableState<ChatMessage?>,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    // The info target is set before the action menu is cleared, so one of the two is always
    // holding the message during the hand-off.
    writePendingMessageInfo(pendingMessageInfo, activeMessage)
    writePendingMessageActions(pendingMessageActions, null)
}

private fun deleteAction(
    activeMessage: ChatMessage,
    pendingMessageDelete: MutableState<ChatMessage?>,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    // This only stages the message for a confirmation step; nothing is deleted here.
    writePendingMessageDelete(pendingMessageDelete, activeMessage)
    writePendingMessageActions(pendingMessageActions, null)
}

private fun togglePinAction(
    headerActionsConversation: Conversation?,
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    showHeaderActions: MutableState<Boolean>,
    toastHostState: ChatToastHostState,
) {
    // A null conversation counts as unpinned, so the target becomes true. For example, pinned =
    // true gives target = false. The toast gets the same target, so its wording matches what was
    // requested rather than any later reload.
    val target = !(headerActionsConversation?.pinned ?: false)
    component.setPinned(target)
    writeShowHeaderActions(showHeaderActions, false)
    coroutineScope.launch {
        pinToggleNotice(
            toastHostState = toastHostState,
            pinned = target,
        )
    }
}

private fun toggleMuteAction(
    headerActionsConversation: Conversation?,
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    liveNowMs: State<Long>,
    showHeaderActions: MutableState<Boolean>,
    toastHostState: ChatToastHostState,
    showMuteDurationPicker: MutableState<Boolean>,
) {
    // Mute is judged against the live clock, not the stored flag alone. A timed mute whose
    // mutedUntilMs has passed counts as unmuted, so the tap opens the picker instead of unmuting.
    // A null conversation reads as muted = false with no end time.
    val isEffectivelyMuted = effectiveMuted(
        muted = headerActionsConversation?.muted ?: false,
        mutedUntilMs = headerActionsConversation?.mutedUntilMs,
        nowMs = readLiveNowMs(liveNowMs),
    )
    if (isEffectivelyMuted) {
        // Currently muted (forever or timed-but-still-active): unmuting is one-tap, no picker.
        component.setMuted(false)
        // The header menu closes in both branches, before any toast or picker appears.
        writeShowHeaderActions(showHeaderActions, false)
        coroutineScope.launch {
            unmuteNotice(
                toastHostState = toastHostState,
            )
        }
    } else {
        // When not muted, setMuted is never called here. The header menu is swapped for the
        // duration picker, so muting waits on a choice there.
        writeShowHeaderActions(showHeaderActions, false)
        writeShowMuteDurationPicker(showMuteDurationPicker, true)
    }
}
