package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind
import kotlinx.coroutines.flow.FlowCollector

// Maps a conversation to its peer user id, or null unless it is a one-on-one chat.
internal class ChatThreadPresenceMapCollector<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    /**
     * Every upstream value yields exactly one downstream emission.
     */
    override suspend fun emit(value: T) {
        // Null passes this cast and maps to null; a non-Conversation value throws
        // ClassCastException.
        val conv = value as Conversation?
        collector.emit(if (conv?.kind == Kind.OneOnOne) conv.peerUserId else null)
    }
}
