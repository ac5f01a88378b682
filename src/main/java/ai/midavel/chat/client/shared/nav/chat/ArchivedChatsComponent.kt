package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.Conversation

import kotlinx.coroutines.flow.StateFlow

/**
 * Archived Chats screen: lists the archived conversations and allows opening or unarchiving them.
 */
public interface ArchivedChatsComponent {
    /**
     * Only archived conversations, newest message first, as produced by projectArchivedRows.
     */
    public val archivedConversations: StateFlow<List<Conversation>>

    /** Moves the conversation back out of the archive. */
    public fun unarchive(conversationId: String)

    /**
     * Opening does not unarchive the conversation.
     */
    public fun openConversation(conversationId: String)

    public fun goBack()

}

/**
 * The archived conversations of [snapshot], newest message first (no message counts as 0).
 */
public fun projectArchivedRows(snapshot: List<Conversation>): List<Conversation> =
    snapshot.filter(Conversation::archived).sortedByDescending { it.lastMessageAtMs ?: 0L }
