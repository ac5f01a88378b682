package ai.midavel.chat.client.shared.ui.chat

sealed interface PeerUserIdValidation {
    data object Empty : PeerUserIdValidation

    /** Trimmed id is longer than allowed. */
    data object TooLong : PeerUserIdValidation

    /**
     * Holds the already trimmed id, so callers need not trim again.
     */
    data class Valid(
        val trimmed: String,
    ) : PeerUserIdValidation
}
