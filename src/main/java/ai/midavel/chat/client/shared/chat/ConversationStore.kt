package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.Conversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Local state for the conversations index and message history.
 *
 * This interface speaks the public [Conversation]/[ChatMessage] models only.
 */
interface ConversationStore {
    /** Hot snapshot of every stored conversation. */
    fun conversations(): StateFlow<List<Conversation>>

    /** Page of a conversation's stored messages, at most [limit] of them. */
    suspend fun loadMessages(conversationId: String, limit: Int = DEFAULT_LIMIT): List<ChatMessage>

    /**
     * Conversation-scoped view of the same stored message set [loadMessages]
     * reads, keyed by this exact [conversationId].
     */
    fun observe(conversationId: String): Flow<List<ChatMessage>>

    /** Appends a newly received or sent message to [conversationId]. */
    suspend fun appendMessage(conversationId: String, message: ChatMessage)

    /**
     * Deletes the whole conversation row plus every stored message for it
     * ([clearMessages] covers the narrower message-only case).
     */
    suspend fun deleteConversation(conversationId: String)

    /**
     * Wipes every stored message for one conversation, keeping the row
     * itself; a full-row delete is [deleteConversation].
     */
    suspend fun clearMessages(conversationId: String)

    /**
     * Removes a single stored message by its [messageId], leaving the rest of
     * the conversation untouched.
     */
    suspend fun deleteMessage(conversationId: String, messageId: String)

    /**
     * Marks or unmarks a single stored message by its [messageId] as starred,
     * leaving the rest of the conversation untouched.
     */
    suspend fun setMessageStarred(conversationId: String, messageId: String, starred: Boolean)

    /**
     * Rewrites a single stored message's body with [newPlaintext] and stamps
     * [editedAtMs].
     */
    suspend fun editMessage(
        conversationId: String,
        messageId: String,
        newPlaintext: String,
        editedAtMs: Long,
    )

    /** Sets per-conversation mute state. */
    suspend fun setMuted(conversationId: String, muted: Boolean)

    /**
     * Sets per-conversation archive state. Archive hides a conversation from
     * the default list; it is not a delete.
     */
    suspend fun setArchived(conversationId: String, archived: Boolean)

    /** Sets per-conversation local pin state. */
    suspend fun setPinned(conversationId: String, pinned: Boolean)

    /** Mutes the conversation until [untilMs] (absolute epoch ms). */
    suspend fun setMutedUntil(conversationId: String, untilMs: Long)

    /** Sets the conversation title. */
    suspend fun setTitle(conversationId: String, title: String?)

    /** Resets [conversationId]'s unread count to 0. */
    suspend fun markRead(conversationId: String)

    /** Marks a whole conversation as unread; counterpart to [markRead]. */
    suspend fun markUnread(conversationId: String)

    /** Resets every conversation's unread count to 0. */
    suspend fun markAllRead()

    /**
     * Creates (or finds, if it already exists) a one-on-one conversation with
     * [peerUserId].
     */
    suspend fun createOneOnOne(peerUserId: String): Conversation

    /** Creates a new local group row for [memberUserIds]. */
    suspend fun createGroup(memberUserIds: List<String>): Conversation

    /**
     * Adds [userIds] to the group [conversationId], returning the updated
     * [Conversation] snapshot, or null when there is no such conversation.
     */
    suspend fun addMembers(conversationId: String, userIds: Collection<String>): Conversation?

    /**
     * Removes [userIds] from the group [conversationId] — the removal
     * counterpart to [addMembers], returning the updated [Conversation]
     * snapshot, or null when there is no such conversation.
     */
    suspend fun removeMembers(conversationId: String, userIds: Collection<String>): Conversation?

    /** Deletes every conversation row and every message row. */
    suspend fun wipeAll()

    companion object {
        // Page size loadMessages uses when the caller passes no limit. Callers needing more
        // history must pass a larger limit explicitly.
        const val DEFAULT_LIMIT = 100
    }
}
