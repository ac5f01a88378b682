/*
 * Wraps a conversation-list flow so each collector receives only the conversation matching the
 * component's conversationId, or null, with the filtering done per collection by
 * ConversationByIdCollector.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationByIdFlow(
    private val upstream: Flow<List<Conversation>>,
    private val impl: ChatThreadComponentImpl,
) : Flow<Conversation?> {
    override suspend fun collect(collector: FlowCollector<Conversation?>) {
        upstream.collect(ConversationByIdCollector(collector, impl))
    }
}
