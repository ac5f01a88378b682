package ai.midavel.chat.client.shared.chat.model

/**
 * A decrypted chat message. [plaintext] is the message content as stored locally.
 */
data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderDeviceId: String,
    /** What the [plaintext] column carries for this row. */
    val kind: String,
    val plaintext: String,
    val sentAtMs: Long,
    /** Null until the message has been delivered. */
    val deliveredAtMs: Long? = null,
    /** Null until the message has been read. */
    val readAtMs: Long? = null,
    /** Non-null when this row is a media message. */
    val mediaRef: ChatMessageMediaRef? = null,
    /** Whether the message is starred. */
    val starred: Boolean = false,
    /** When non-null this row is a reply and this is the id of the message it quotes. */
    val replyToMessageId: String? = null,
    /** When non-null this row was edited at this time; [plaintext] is the latest text. */
    val editedAtMs: Long? = null,
)
