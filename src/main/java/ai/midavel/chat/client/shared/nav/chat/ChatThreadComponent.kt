/*
 * Defines the contract for a chat thread screen and the helpers its implementation draws on. State
 * is exposed as flows that observers collect, and changes come in through plain or suspending
 * action methods. The helpers turn upload, send and download exceptions into a user-facing reason
 * paired with a retry flag. They also check voice-note content types, pick a media id that is safe
 * to download, and filter a message list by a search query. None of the helpers hold state, so
 * they can be called in any order.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.ChatMessageMediaRef
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.sdk.media.MediaDownloader
import ai.midavel.chat.sdk.media.MediaUploader
import ai.midavel.chat.sdk.presence.dto.PresenceSnapshotResponse
import ai.midavel.chat.sdk.transport.MidavelChatHttpException
import java.util.Locale
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every piece of screen state is a StateFlow, so a collector gets the current value at once and
 * then each later change.
 */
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
     * This is a SharedFlow rather than a StateFlow, so asking for the same message id twice can be
     * delivered twice instead of being merged as an equal value.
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
        // The warning starts below the hard cap, which leaves a margin of 4096 - 3500 = 596
        // characters between the first warning and the limit.
        const val PLAINTEXT_LENGTH_WARNING_THRESHOLD = 3500
        const val MAX_PLAINTEXT_LENGTH = 4096
    }
}

private const val LENGTH_LOG_BUCKET = 100
/**
 * This is the upper bound on download media id length that isValidDownloadMediaId enforces.
 */
private const val MAX_DOWNLOAD_MEDIA_ID_LENGTH = 256
/**
 * Both requireVoiceNoteContentType and isVoiceNoteContentType test against this prefix after
 * lowercasing.
 */
private const val VOICE_NOTE_CONTENT_TYPE_PREFIX = "audio/"

/** Maps a send failure to a user-facing reason and whether it may be retried. */
internal fun mapSendFailure(cause: Throwable): Pair<String, Boolean> = when (cause) {
    is MidavelChatHttpException.Network -> "Network error" to true
    is MidavelChatHttpException.RateLimited -> "Too many messages \u2014 try again" to true
    is MidavelChatHttpException.ServerError -> "Server error" to true
    is MidavelChatHttpException.Unauthorized -> "Session expired" to false
    is MidavelChatHttpException.BadRequest -> "Invalid message" to false
    is IllegalStateException -> "Session expired" to false
    else -> "Couldn't send" to false
}

/**
 * Photo and Camera both map to "image". The when is exhaustive over AttachmentKind, so a new kind
 * will not compile until it is given a mapping here.
 */
internal fun mediaKindFor(kind: AttachmentKind): String = when (kind) {
    AttachmentKind.Photo, AttachmentKind.Camera -> "image"
    AttachmentKind.Document -> "document"
}

/**
 * Normalises a voice-note content type; it must start with `audio/` and
 * contain no whitespace, control characters or parameters (`;`).
 */
internal fun requireVoiceNoteContentType(contentType: String): String {
    // Lowercasing with Locale.ROOT keeps the result the same whatever the device locale is, so "
    // Audio/OGG " becomes "audio/ogg".
    val normalised = contentType.trim().lowercase(Locale.ROOT)
    // Any character at or below the space character (code 32) fails the check, which covers
    // spaces, tabs and the C0 control range. For example, "audio/ogg; codecs=opus" is rejected for
    // its space and its ';'.
    if (normalised.isEmpty() ||
        !normalised.startsWith(VOICE_NOTE_CONTENT_TYPE_PREFIX) ||
        normalised.any { it <= ' ' || it == ';' }
    ) {
        // Bad input throws instead of returning null, so callers must catch
        // InvalidVoiceNoteContentTypeException or let the operation fail.
        throw InvalidVoiceNoteContentTypeException()
    }
    // The caller gets the trimmed, lowercased form back, not the string it passed in.
    return normalised
}

/** Maps an attachment upload failure to a user-facing reason and whether it may be retried. */
internal fun mapAttachmentFailure(cause: Throwable): Pair<String, Boolean> = when (cause) {
    is MediaUploader.UploadFailed.Network -> "Network error during upload" to true
    is MediaUploader.UploadFailed.HttpStatus -> "Upload rejected (${cause.status})" to true
    is MidavelChatHttpException.Network -> "Network error during upload" to true
    is MidavelChatHttpException.RateLimited -> "Too many uploads \u2014 try again" to true
    is MidavelChatHttpException.ServerError -> "Server error during upload" to true
    is MidavelChatHttpException.Unauthorized -> "Session expired" to false
    is MidavelChatHttpException.BadRequest -> "Upload rejected" to false
    is IllegalStateException -> "Media encryption unavailable" to false
    else -> "Couldn't upload" to true
}

/**
 * This check is looser than requireVoiceNoteContentType because it only tests the prefix.
 * "audio/ogg; codecs=opus" returns true here, yet the strict check throws on it.
 */
internal fun isVoiceNoteContentType(contentType: String): Boolean =
    contentType.trim().lowercase(Locale.ROOT).startsWith(VOICE_NOTE_CONTENT_TYPE_PREFIX)

/** Maps an attachment download failure to a user-facing reason and whether it may be retried. */
internal fun mapMediaDownloadFailure(cause: Throwable): Pair<String, Boolean> = when (cause) {
    is MediaDownloader.DownloadFailed.Network -> "Network error during download" to true
    is MediaDownloader.DownloadFailed.HttpStatus -> "Download rejected (${cause.status})" to true
    is MediaDownloader.DownloadFailed.IntegrityMismatch -> "Attachment integrity check failed" to false
    is MidavelChatHttpException.Network -> "Network error during download" to true
    is MidavelChatHttpException.RateLimited -> "Too many downloads \u2014 try again" to true
    is MidavelChatHttpException.ServerError -> "Server error during download" to true
    is MidavelChatHttpException.Forbidden -> "Attachment not authorized" to false
    is MidavelChatHttpException.NotFound -> "Attachment unavailable" to false
    is MidavelChatHttpException.Unauthorized -> "Session expired" to false
    is MidavelChatHttpException.BadRequest -> "Invalid attachment" to false
    is IllegalArgumentException -> "Attachment decrypt failed" to false
    is IllegalStateException -> "Attachment decrypt failed" to false
    else -> "Couldn't download" to true
}

/**
 * The media id to download: the explicit id when valid, otherwise the last
 * path segment of the object key when valid, else null.
 */
internal fun ChatMessageMediaRef.mediaIdForDownload(): String? {
    // A valid explicit mediaId takes priority. An invalid one does not end the lookup, which falls
    // through to the objectKey.
    mediaId?.takeIf { isValidDownloadMediaId(it) }?.let { return it }
    // substringAfterLast returns the whole key when it has no '/', so "abc" gives "abc" and
    // "media/u1/x_1" gives "x_1". A key ending in '/' gives "", which fails validation and returns
    // null.
    return objectKey.substringAfterLast('/').takeIf { isValidDownloadMediaId(it) }
}

/**
 * The isBlank test is what rejects "", because all() is true for an empty string. Only ASCII
 * letters, digits, '_' and '-' pass, so "a.b" and "../x" are both rejected.
 */
private fun isValidDownloadMediaId(value: String): Boolean =
    !value.isBlank() &&
        value.length <= MAX_DOWNLOAD_MEDIA_ID_LENGTH &&
        value.all { ch ->
            ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' || ch == '_' || ch == '-'
        }

/** Case-insensitive plaintext search; a blank query returns the list unchanged. */
fun applyThreadSearchFilter(messages: List<ChatMessage>, query: String): List<ChatMessage> {
    // Trimming means "  hi " searches for "hi". A whitespace-only query returns the same list
    // instance without filtering it.
    val needle = query.trim()
    if (needle.isEmpty()) return messages
    // Matching is by substring with case ignored, so a message reading "Hello" matches the query
    // "hel".
    return messages.filter { it.plaintext.contains(needle, ignoreCase = true) }
}
