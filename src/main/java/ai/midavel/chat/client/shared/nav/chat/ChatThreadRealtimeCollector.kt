/*
 * Collector forwarding only Delivery events from the realtime ingest stream to the owner's
 * onRealtimeDelivery; other event types are dropped.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.sdk.realtime.IngestEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ChatThreadRealtimeCollector(private val owner: ChatThreadComponentImpl) : FlowCollector<IngestEvent> {
    override suspend fun emit(value: IngestEvent) {
        if (value is IngestEvent.Delivery) owner.onRealtimeDelivery(value)
    }
}
