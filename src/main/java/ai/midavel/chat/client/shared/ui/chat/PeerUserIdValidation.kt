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

/**
 * Longest user id accepted. The add-member field keeps one character more, so an id that is too
 * long reads as TooLong instead of being cut to a different id.
 */
const val MAX_PEER_USER_ID_LENGTH = 256

/** Classifies [raw] after trimming: blank is Empty, over [MAX_PEER_USER_ID_LENGTH] is TooLong. */
fun validatePeerUserIdInput(raw: String): PeerUserIdValidation {
    val trimmed = raw.trim()
    return when {
        trimmed.isEmpty() -> PeerUserIdValidation.Empty
        trimmed.length > MAX_PEER_USER_ID_LENGTH -> PeerUserIdValidation.TooLong
        else -> PeerUserIdValidation.Valid(trimmed)
    }
}
