package ai.midavel.chat.client.shared.nav.chat

/**
 * State of the in-thread attachment flow.
 *
 * Flows linearly: Idle → Uploading → Ready (or Error). `Ready`
 * exposes the per-attachment coords of the uploaded body.
 */
sealed interface AttachmentUiState {
    /** No attachment staged. */
    data object Idle : AttachmentUiState

    /** Upload is in flight; [progressPercent] reports how far it got. */
    data class Uploading(val progressPercent: Int) : AttachmentUiState

    /** Upload finished; carries the coords of the stored attachment. */
    data class Ready(
        val mediaId: String,
        val objectKey: String,
        val contentType: String,
        val ciphertextSha256: String,
    ) : AttachmentUiState

    /**
     * The attachment flow failed. The `isRetryable` flag tells whether
     * the failure can be retried or is permanent.
     */
    data class Error(val message: String, val isRetryable: Boolean) : AttachmentUiState
}
