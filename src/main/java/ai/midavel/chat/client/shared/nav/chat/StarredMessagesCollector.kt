/*
 * Filters each message list down to starred messages and emits them in reverse of upstream order.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

internal class StarredMessagesCollector(
    private val downstream: FlowCollector<List<ChatMessage>>,
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        // For example, upstream [a*, b, c*] emits [c*, a*]; an empty or unstarred list emits an
        // empty list.
        downstream.emit(value.filter { it.starred }.reversed())
    }
}
