package ai.midavel.chat.client.shared.chat.model

/**
 * Points at stored media; only objectKey and contentType are always set.
 */
data class ChatMessageMediaRef(
    val mediaId: String? = null,
    val objectKey: String,
    val contentType: String,
    val ciphertextSha256: String? = null,
) {
    /** The ref (object keys / hashes) is not shown or logged. */
    override fun toString(): String = "ChatMessageMediaRef(redacted=true)"
}
