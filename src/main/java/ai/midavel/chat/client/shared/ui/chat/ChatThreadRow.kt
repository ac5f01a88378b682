/*
 * Rows of a chat thread, either date headers or messages, each carrying a string key.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage

sealed interface ChatThreadRow {
    val key: String

    data class DateHeader(
        val label: String,
        val epochDays: Long,
    ) : ChatThreadRow {
        /**
         * The type prefix keeps header keys apart from message keys.
         */
        override val key: String = "date-header:$epochDays"
    }

    data class Message(
        val message: ChatMessage,
    ) : ChatThreadRow {
        override val key: String = "msg:${message.id}"
    }
}
