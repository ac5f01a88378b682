package ai.midavel.chat.client.shared.nav

import kotlinx.coroutines.flow.StateFlow

/**
 * Phone-entry sub-component. Owns the OTP-start lifecycle: validate the
 * user-entered phone number, start an OTP challenge, hand off the
 * returned `challengeId`.
 *
 * Errors are routed to a [OnboardingStepUiState.Error] — raw SDK
 * exceptions never reach the view, and the log line carries only the
 * `errorType = ClassName` pair.
 */
interface PhoneEntryComponent {
    val state: StateFlow<OnboardingStepUiState>

    /**
     * The phone is validated locally first, and only a well-formed number triggers a network call.
     */
    fun submit(phone: String)
}
