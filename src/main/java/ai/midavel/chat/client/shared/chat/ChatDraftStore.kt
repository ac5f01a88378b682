package ai.midavel.chat.client.shared.chat

import kotlinx.coroutines.flow.StateFlow

/**
 * The per-conversation unsent-draft store.
 */
interface ChatDraftStore {
    /**
     * The set of conversation ids that currently hold a draft.
     */
    fun conversationsWithDrafts(): StateFlow<Set<String>>

    /**
     * Saves [draft] as the unsent text for [conversationId].
     */
    suspend fun save(
        conversationId: String,
        draft: String,
    )

    /**
     * A null result means [conversationId] holds no draft.
     */
    suspend fun load(conversationId: String): String?

    /** Wipes every draft. */
    suspend fun wipeAll()
}
