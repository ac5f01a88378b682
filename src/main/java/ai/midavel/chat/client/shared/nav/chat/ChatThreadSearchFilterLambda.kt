/*
 * Suspending wrapper that passes a message snapshot and query to applyThreadSearchFilter and
 * returns its result.
 */
package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage

internal class ChatThreadSearchFilterLambda {
    suspend operator fun invoke(
        snapshot: List<ChatMessage>,
        query: String,
    ): List<ChatMessage> = applyThreadSearchFilter(snapshot, query)
}
