package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import kotlinx.coroutines.flow.StateFlow

/**
 * Chat-list surface. Carries the live conversation list and exposes
 * `openConversation(id)` to navigate to a chat thread.
 */
interface ChatListComponent {
    /** The live conversation list. */
    val conversations: StateFlow<List<Conversation>>

    /** The conversation list after search and filter chips are applied. */
    val filteredConversations: StateFlow<List<Conversation>>

    /**
     * Current local-only search query, updated via [setSearchQuery].
     */
    val searchQuery: StateFlow<String>

    /** Number of archived conversations. */
    val archivedCount: StateFlow<Int>

    /** Ids of the conversations that currently have a saved draft. */
    val conversationIdsWithDrafts: StateFlow<Set<String>>

    /**
     * Filter chip toggles. `showUnreadOnly` / `showGroupsOnly` /
     * `showMutedOnly` / `showPinnedOnly` / `showDraftsOnly` each
     * restrict the list to rows with the respective property.
     */
    val showUnreadOnly: StateFlow<Boolean>
    val showGroupsOnly: StateFlow<Boolean>
    val showMutedOnly: StateFlow<Boolean>
    val showPinnedOnly: StateFlow<Boolean>
    val showDraftsOnly: StateFlow<Boolean>

    /**
     * One setter per flag, matching the five fields of ChatListFilterChips; because each flag has
     * its own setter, any combination of them can be on at the same time.
     */
    fun setShowUnreadOnly(enabled: Boolean)
    fun setShowGroupsOnly(enabled: Boolean)
    fun setShowMutedOnly(enabled: Boolean)
    fun setShowPinnedOnly(enabled: Boolean)
    fun setShowDraftsOnly(enabled: Boolean)

    /** Mark every conversation as read. */
    fun markAllRead()

    /** Update the local-only chat-list search query. */
    fun setSearchQuery(query: String)

    /** Whether message previews should be hidden in the chat list. */
    val hideChatListPreviews: StateFlow<Boolean>

    /** Mark as unread. */
    fun markUnread(conversationId: String)

    /** Mark as read. */
    fun markRead(conversationId: String)

    /** Pin / unpin. */
    fun setPinned(conversationId: String, pinned: Boolean)

    /** Mute / unmute. */
    fun setMuted(conversationId: String, muted: Boolean)

    /**
     * Mute the conversation for the given relative duration
     * ([durationMs] from now).
     */
    fun muteForDuration(conversationId: String, durationMs: Long)

    /** Archive / unarchive. */
    fun setArchived(conversationId: String, archived: Boolean)

    /** Clear the messages of the conversation. */
    fun clearMessages(conversationId: String)

    /** Delete the conversation. */
    fun deleteConversation(conversationId: String)

    /** Route to the archived-conversations screen. */
    fun openArchived()

    /** Navigate into the conversation identified by [conversationId]. */
    fun openConversation(conversationId: String)

    /** Start (or reuse) a 1:1 conversation with [peerUserId]. */
    suspend fun startOneOnOneWith(peerUserId: String)

    /** Start (or reuse) a group conversation with [memberUserIds]. */
    suspend fun startGroupWith(memberUserIds: List<String>)
}
