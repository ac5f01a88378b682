/*
 * Keeps each conversation's draft text in a mutex-guarded map and publishes the set of
 * conversation ids holding a draft as a StateFlow. Every read and write takes the same lock, and
 * the set is republished only after the map actually changes.
 */
package ai.midavel.chat.client.shared.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Pure in-memory store — nothing survives process death. */
internal class InMemoryChatDraftStore : ChatDraftStore {

    private val mutex = Mutex()
    /**
     * Never holds an empty string, because save removes the key instead, so its key set matches
     * the published set.
     */
    private val drafts = linkedMapOf<String, String>()
    private val conversationsWithDraftsHolder = MutableStateFlow<Set<String>>(emptySet())

    override suspend fun load(conversationId: String): String = mutex.withLock {
        // An unknown id loads as an empty string.
        drafts[conversationId].orEmpty()
    }

    override suspend fun save(conversationId: String, draft: String) {
        mutex.withLock {
            val hadKey = conversationId in drafts
            if (draft.isEmpty()) {
                if (hadKey) {
                    drafts.remove(conversationId)
                    conversationsWithDraftsHolder.value = drafts.keys.toSet()
                }
            } else if (drafts[conversationId] != draft) {
                drafts[conversationId] = draft
                conversationsWithDraftsHolder.value = drafts.keys.toSet()
            }
        }
    }

    override suspend fun wipeAll() {
        mutex.withLock {
            if (drafts.isNotEmpty()) {
                drafts.clear()
                conversationsWithDraftsHolder.value = emptySet()
            }
        }
    }

    override fun conversationsWithDrafts(): StateFlow<Set<String>> =
        conversationsWithDraftsHolder.asStateFlow()
}
