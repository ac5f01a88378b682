package ai.midavel.chat.client.shared.nav

/** Shared, sealed UI state for onboarding steps. */
sealed interface OnboardingStepUiState {
    data object Idle : OnboardingStepUiState
    data object Submitting : OnboardingStepUiState
    data object Success : OnboardingStepUiState
    /**
     * Besides the message, says whether the failed action may be retried.
     */
    data class Error(val message: String, val isRetryable: Boolean) : OnboardingStepUiState
}
