package ai.midavel.chat.client.shared.nav.updates.status

/**
 * State of the viewers-list sheet. The four sealed variants encode every
 * observable UI state of the sheet.
 */
public sealed interface ViewersUiState {
    /** Sheet not visible / seed value. */
    public data object Idle : ViewersUiState

    /** Fetch in flight. */
    public data object Loading : ViewersUiState

    /** Rows fetched. */
    public data class Ready(
        val statusId: String,
        val viewers: List<StatusViewerRow>,
    ) : ViewersUiState

    /**
     * Failure for [statusId]:
     *  - [isOwnerMismatch]: the caller does not own the status
     *  - [isNotFound]: the status no longer exists
     *  - [isRetryable]: the same call may be submitted again
     */
    public data class Error(
        val statusId: String,
        val isOwnerMismatch: Boolean,
        val isNotFound: Boolean,
        val isRetryable: Boolean,
    ) : ViewersUiState
}
