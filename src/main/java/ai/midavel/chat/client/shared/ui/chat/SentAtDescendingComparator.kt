/*
 * Orders chat messages newest first by swapping the operands of the sentAtMs comparison.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage

class SentAtDescendingComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = b.sentAtMs.compareTo(a.sentAtMs)
}
