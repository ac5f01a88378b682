/*
 * Derives a reversed starred-message flow from a message-list flow; every upstream emission yields
 * one downstream list through StarredMessagesCollector.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StarredMessagesFlow(private val upstream: Flow<List<ChatMessage>>) :
    Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect(StarredMessagesCollector(collector))
    }
}
