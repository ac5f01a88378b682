/*
 * Checks a typed phone number locally, then asks the auth client to start an OTP challenge and
 * hands the returned challenge id and trimmed number to the parent callback. Progress goes out
 * through one state flow: an immediate non-retryable Error for malformed input, or Submitting
 * followed by Success or a mapped error. The request runs in the injected scope, so the state can
 * change after submit returns.
 */
package ai.midavel.chat.client.shared.nav

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.auth.AuthClient
import ai.midavel.chat.sdk.auth.dto.StartOtpChallengeRequest
import com.arkivanov.decompose.ComponentContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Decompose-bound implementation of [PhoneEntryComponent].
 *
 * Starts the OTP challenge. On success the challenge id is forwarded
 * to [onChallengeCreated] together with the phone number.
 */
class PhoneEntryComponentImpl(
    componentContext: ComponentContext,
    private val authClient: AuthClient,
    private val scope: CoroutineScope,
    private val logger: SanitisingLogger,
    private val onChallengeCreated: (challengeId: String, phone: String) -> Unit,
) : PhoneEntryComponent, ComponentContext by componentContext {

    private val stepState = MutableStateFlow<OnboardingStepUiState>(OnboardingStepUiState.Idle)
    override val state: StateFlow<OnboardingStepUiState> = stepState.asStateFlow()

    /**
     * Input that fails the check never reaches the network, and the state moves straight to Error.
     */
    override fun submit(phone: String) {
        if (!looksLikePhone(phone)) {
            stepState.value = OnboardingStepUiState.Error(
                message = "Enter a valid phone number (e.g. +255712345678 or 0712345678).",
                isRetryable = false,
            )
            return
        }
        stepState.value = OnboardingStepUiState.Submitting
        scope.launch {
            try {
                // The same trimmed form that passed the check is what the server and the callback
                // receive.
                val response = authClient.startOtpChallenge(StartOtpChallengeRequest(phone = phone.trim()))
                // The parent is notified before Success is published.
                onChallengeCreated(response.challengeId, phone.trim())
                stepState.value = OnboardingStepUiState.Success
            } catch (t: Throwable) {
                // Only the exception class name is logged; raw messages
                // are never echoed.
                logger.warn(
                    "PhoneEntry submit failed",
                    listOf(LogField.Safe("errorType", t::class.simpleName ?: "unknown")),
                )
                stepState.value = mapAuthErrorState(t)
            }
        }
    }

    /**
     * Example: "+255712345678" loses its leading plus, leaving 12 digits, which is within 7..15,
     * so it passes; "0712-345" fails because of the dash.
     */
    private fun looksLikePhone(phone: String): Boolean {
        val trimmed = phone.trim()
        if (trimmed.isBlank()) return false
        val core = if (trimmed.startsWith("+")) trimmed.drop(1) else trimmed
        if (core.length !in MIN_LENGTH..MAX_LENGTH) return false
        return core.all { it.isDigit() }
    }

    private companion object {
        const val MIN_LENGTH = 7
        const val MAX_LENGTH = 15
    }
}
