/*
 * Four screen states: idle, wiping, wiped, or failed with a message and a retry flag.
 */
package ai.midavel.chat.client.shared.nav.settings.storage

sealed interface StorageUiState {
    data object Idle : StorageUiState
    data object Clearing : StorageUiState
    data object Cleared : StorageUiState
    data class Error(val message: String, val isRetryable: Boolean) : StorageUiState
}
