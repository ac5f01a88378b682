package ai.midavel.chat.client.shared.nav.chat

/** Send state of the chat-thread composer. */
sealed interface SendState {
    /** Idle — no send in flight. */
    data object Idle : SendState
    /** Sending — a send is in flight. */
    data object Sending : SendState
    /**
     * Failed — the send attempt ended. [reason] describes the failure;
     * [isRetryable] tells whether it may be retried.
     */
    data class Failed(
        val reason: String,
        val isRetryable: Boolean,
    ) : SendState
}
