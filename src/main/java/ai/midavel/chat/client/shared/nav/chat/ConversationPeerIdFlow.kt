/*
 * Turns a flow of the current conversation into a flow of its one-on-one peer id, or null, by
 * wrapping each collector in ConversationPeerIdCollector.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationPeerIdFlow(
    private val upstream: Flow<Conversation?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ConversationPeerIdCollector(collector))
    }
}
