/*
 * Maps each conversation to its peer user id, emitting that id only for one-on-one conversations.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationPeerIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Conversation?> {
    override suspend fun emit(value: Conversation?) {
        // A null conversation or any other kind yields null, so non-one-on-one chats never produce
        // a peer id.
        downstream.emit(value?.peerUserId.takeIf { value?.kind == Kind.OneOnOne })
    }
}
