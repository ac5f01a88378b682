package ai.midavel.chat.client.shared.nav.settings.privacy

/** UI state of the privacy settings screen. */
sealed interface PrivacyUiState {
    /**
     * Held until the blocked list is known, since Ready requires it; the three toggles fall back
     * to their defaults.
     */
    data object Loading : PrivacyUiState

    /**
     * @property blockedUserIds ids of the blocked peers.
     * @property keepArchivedOnInbound whether archived chats stay archived on new
     *   inbound messages (default OFF).
     * @property sendReadReceipts whether read receipts are sent (default ON).
     * @property hideChatListPreviews whether message previews are hidden in the
     *   chat list (default OFF).
     */
    data class Ready(
        val blockedUserIds: List<String>,
        val keepArchivedOnInbound: Boolean = false,
        val sendReadReceipts: Boolean = true,
        val hideChatListPreviews: Boolean = false,
    ) : PrivacyUiState

    /**
     * isRetryable separates errors worth retrying from final ones.
     */
    data class Error(val message: String, val isRetryable: Boolean) : PrivacyUiState
}
