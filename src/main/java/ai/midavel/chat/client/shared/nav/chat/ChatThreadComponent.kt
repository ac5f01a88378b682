package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.sdk.presence.dto.PresenceSnapshotResponse
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ChatThreadComponent {
    val conversation: StateFlow<Conversation?>
    val messages: StateFlow<List<ChatMessage>>
    val filteredMessages: StateFlow<List<ChatMessage>>
    val selfUserId: StateFlow<String?>
    /** Id of this device in the current session, which tells my messages from the others'. */
    val selfDeviceId: StateFlow<String?>
    val conversationId: String
    val attachmentState: StateFlow<AttachmentUiState>
    val pendingReplyToMessageId: StateFlow<String?>
    val pendingEditMessageId: StateFlow<String?>
    val sendState: StateFlow<SendState>
    val peerPresence: StateFlow<PresenceSnapshotResponse?>
    val peerTyping: StateFlow<Boolean>
    val mediaDownloadState: StateFlow<MediaDownloadUiState>
    val threadSearchQuery: StateFlow<String>
    val unreadCount: StateFlow<Int>
    val starredMessages: StateFlow<List<ChatMessage>>
    /**
     * Emoji reactions per message id. They are held here only, on this device: no store column
     * or endpoint carries them.
     */
    val reactions: StateFlow<Map<String, Set<String>>>
    /**
     * A SharedFlow rather than a StateFlow, so asking twice for the same message id emits twice. A
     * StateFlow would drop the repeated equal value, and the second scroll request would be lost.
     */
    val scrollToMessageRequests: SharedFlow<String>

    suspend fun attemptAttachment(kind: AttachmentKind)
    fun setReplyToMessage(messageId: String?)
    fun setEditMessage(messageId: String?)
    fun clearMessages()
    fun resetSendError()
    fun setThreadSearchQuery(query: String)
    fun requestScrollToMessage(messageId: String)
    fun dismissAttachmentError()
    fun dismissMediaDownloadNotice()
    fun notifyTyping()
    fun deleteMessage(messageId: String)
    fun onCallVoice()
    fun onCallVideo()
    suspend fun downloadAttachment(messageId: String)
    suspend fun saveDownloadedAttachment(): AttachmentExportResult?
    suspend fun openDownloadedAttachment(): AttachmentExportResult?
    suspend fun recordVoiceNote()
    suspend fun playDownloadedVoiceNote(): AttachmentExportResult?
    fun setTitle(title: String?)
    fun deleteConversation()
    fun startOneOnOneWithPeer(peerUserId: String)
    fun goBack()
    fun setArchived(archived: Boolean)
    fun setPinned(pinned: Boolean)
    fun setMuted(muted: Boolean)
    fun muteForDuration(durationMs: Long)
    fun addGroupMember(memberUserId: String)
    fun removeGroupMember(memberUserId: String)
    fun leaveGroup()

    suspend fun loadDraft(): String?
    suspend fun saveDraft(text: String)
    suspend fun send(text: String)
    fun setMessageStarred(messageId: String, starred: Boolean)
    /** Adds [emoji] to the message's reactions, or removes it when it is already there. */
    fun toggleReaction(messageId: String, emoji: String)

    companion object {
        // Kept below MAX_PLAINTEXT_LENGTH, which leaves a 596-wide warning band between 3500 and
        // the 4096 cap. Raising this past the cap would leave no band in which to warn.
        const val PLAINTEXT_LENGTH_WARNING_THRESHOLD = 3500
        const val MAX_PLAINTEXT_LENGTH = 4096
    }
}
