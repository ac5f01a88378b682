/*
 * Orders chat messages oldest first by sentAtMs; equal times compare as zero.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage

class SentAtAscendingComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = a.sentAtMs.compareTo(b.sentAtMs)
}
