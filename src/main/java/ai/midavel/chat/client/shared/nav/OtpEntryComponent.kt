package ai.midavel.chat.client.shared.nav

import kotlinx.coroutines.flow.StateFlow

interface OtpEntryComponent {
    val phone: String
    val state: StateFlow<OnboardingStepUiState>
    /**
     * Separate from state, so resend progress and code-submission progress are reported
     * independently.
     */
    val resendState: StateFlow<ResendUiState>
    fun submit(otpCode: String)
    fun resend()
}
