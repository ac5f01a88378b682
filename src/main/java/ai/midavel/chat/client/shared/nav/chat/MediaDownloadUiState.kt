/*
 * Gives inline attachment UI one of four download states; every state but Idle names its message,
 * though Error's id may be null.
 */
package ai.midavel.chat.client.shared.nav.chat

/** Per-message download state for inline attachment UI. */
sealed interface MediaDownloadUiState {
    data object Idle : MediaDownloadUiState

    data class Downloading(val messageId: String) : MediaDownloadUiState

    data class Ready(val messageId: String, val attachment: DownloadedAttachment) : MediaDownloadUiState

    data class Error(val messageId: String?, val message: String, val isRetryable: Boolean) : MediaDownloadUiState
}
