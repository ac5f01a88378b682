package ai.midavel.chat.client.shared.chat

/**
 * Decides whether the sender of a live message should be notified
 * with a `Read` receipt.
 */
fun interface ReadReceiptPolicy {

    /**
     * `true` to send `Read` receipts for live messages, `false` to
     * downgrade to `Delivered`.
     */
    fun sendReadReceipts(): Boolean

    /**
     * Default returns true on every call, so live messages always get Read receipts unless the
     * host supplies another policy.
     */
    companion object {
        /** Default — always sends read receipts. */
        val Default: ReadReceiptPolicy = ReadReceiptPolicy { true }
    }
}
