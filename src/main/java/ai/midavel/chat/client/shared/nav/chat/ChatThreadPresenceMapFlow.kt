/*
 * Flow adapter that maps each source element to a peer user id by wrapping the downstream
 * collector in ChatThreadPresenceMapCollector.
 */
package ai.midavel.chat.client.shared.nav.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatThreadPresenceMapFlow(private val source: Flow<Any?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(ChatThreadPresenceMapCollector(collector))
    }
}
