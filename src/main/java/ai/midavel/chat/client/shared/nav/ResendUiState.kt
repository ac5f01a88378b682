/*
 * Models a resend request as idle, sending, succeeded with a new challenge id, or failed with a
 * message.
 */
package ai.midavel.chat.client.shared.nav

sealed interface ResendUiState {
    data object Idle : ResendUiState
    data object Sending : ResendUiState
    data class Success(val newChallengeId: String) : ResendUiState
    data class Error(val message: String) : ResendUiState
}
