/*
 * Reduces each upstream conversation list to the single conversation whose id matches the
 * component's conversationId.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationByIdCollector(
    private val downstream: FlowCollector<Conversation?>,
    private val impl: ChatThreadComponentImpl,
) : FlowCollector<List<Conversation>> {
    override suspend fun emit(value: List<Conversation>) {
        // conversationId is read on every emission; emits null when nothing matches, and only the
        // first match when ids repeat.
        downstream.emit(value.firstOrNull { it.id == impl.conversationId })
    }
}
