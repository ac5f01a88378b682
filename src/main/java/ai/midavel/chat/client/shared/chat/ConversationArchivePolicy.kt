package ai.midavel.chat.client.shared.chat

/**
 * Decides whether an inbound message to a locally archived conversation keeps that
 * conversation archived or resurrects it.
 */
fun interface ConversationArchivePolicy {
    /**
     * True keeps the conversation archived on an inbound message; false resurrects it.
     */
    fun keepArchivedOnInbound(): Boolean

    companion object {
        /** Resurrect the conversation on an inbound message to it. */
        val Default: ConversationArchivePolicy = ConversationArchivePolicy { false }
    }
}
