/*
 * Narrows a flow of every conversation's messages to one conversation, emitting an empty list
 * whenever the upstream map has no entry for that id.
 */
package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class InMemoryConversationStoreObserveMap(
    private val upstream: Flow<Map<String, List<ChatMessage>>>,
    private val conversationId: String,
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect { all -> collector.emit(all[conversationId] ?: emptyList()) }
    }
}
