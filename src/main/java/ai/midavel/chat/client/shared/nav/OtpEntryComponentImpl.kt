package ai.midavel.chat.client.shared.nav

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.auth.AuthClient
import ai.midavel.chat.sdk.auth.dto.AccountResponse
import ai.midavel.chat.sdk.auth.dto.CompleteOtpChallengeRequest
import ai.midavel.chat.sdk.auth.dto.OtpCompletionTicketResponse
import ai.midavel.chat.sdk.auth.dto.StartOtpChallengeRequest
import com.arkivanov.decompose.ComponentContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Decompose-bound implementation of [OtpEntryComponent].
 *
 * Completes the OTP challenge. On success the SDK returns an
 * `AccountResponse` carrying an `otpCompletionTicket`.
 *
 * The `onCompleted` callback receives both the ticket and the raw
 * `AccountResponse`.
 */
class OtpEntryComponentImpl(
    componentContext: ComponentContext,
    override val phone: String,
    initialChallengeId: String,
    private val authClient: AuthClient,
    private val scope: CoroutineScope,
    private val logger: SanitisingLogger,
    private val onCompleted: (OtpCompletionTicketResponse, AccountResponse) -> Unit,
    private val onChallengeIdRefreshed: (String) -> Unit = {},
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : OtpEntryComponent, ComponentContext by componentContext {

    private val stepState = MutableStateFlow<OnboardingStepUiState>(OnboardingStepUiState.Idle)
    override val state: StateFlow<OnboardingStepUiState> = stepState.asStateFlow()

    private val resendStateFlow = MutableStateFlow<ResendUiState>(ResendUiState.Idle)
    override val resendState: StateFlow<ResendUiState> = resendStateFlow.asStateFlow()

    /**
     * Challenge id is initially supplied by the parent, but is replaced
     * on every successful resend. We keep it in-component so [submit]
     * always targets the *latest* challenge.
     */
    private var currentChallengeId: String = initialChallengeId

    /** Zero until the first successful resend, so the first one is never blocked. */
    private var lastResendSuccessAtMs: Long = 0L

    override fun submit(otpCode: String) {
        // A malformed code is rejected here with a non-retryable error and never reaches the
        // server. For example, "12345" is too short and "12a456" has a letter.
        if (!looksLikeOtp(otpCode)) {
            stepState.value = OnboardingStepUiState.Error(
                message = "Enter the $OTP_LENGTH-digit code from your text message.",
                isRetryable = false,
            )
            return
        }
        // Submitting is published synchronously, before the coroutine starts, so the view reflects
        // it immediately.
        stepState.value = OnboardingStepUiState.Submitting
        scope.launch {
            try {
                val account = authClient.completeOtpChallenge(
                    CompleteOtpChallengeRequest(challengeId = currentChallengeId, otpCode = otpCode),
                )
                val ticket = account.otpCompletionTicket
                if (ticket == null) {
                    // Without a ticket the user can't continue, so
                    // surface a retryable error rather than route the
                    // user to the next step.
                    logger.warn("OtpEntry server returned no completion ticket")
                    stepState.value = OnboardingStepUiState.Error(
                        message = "Server did not issue a completion ticket. Please try again.",
                        isRetryable = true,
                    )
                    return@launch
                }
                // The parent is handed the ticket before Success is published. If onCompleted
                // throws, the catch below maps it to an error state instead.
                onCompleted(ticket, account)
                stepState.value = OnboardingStepUiState.Success
            } catch (t: Throwable) {
                logger.warn(
                    "OtpEntry submit failed",
                    listOf(LogField.Safe("errorType", t::class.simpleName ?: "unknown")),
                )
                // Any failure lands here, including one thrown from onCompleted. Only the
                // exception class name is logged.
                stepState.value = mapAuthErrorState(t)
            }
        }
    }

    override fun resend() {
        // For example, with the last success at 100_000 ms, a resend at 120_000 gives 20_000 and
        // is ignored, while one at 130_000 proceeds. Before any success the zero check below skips
        // the cooldown entirely.
        val sinceLast = nowMs() - lastResendSuccessAtMs
        // Within the cooldown window OR currently sending → silently
        // ignore.
        if (lastResendSuccessAtMs != 0L && sinceLast < RESEND_COOLDOWN_MS) return
        // Sending is set synchronously on the next line, so a second tap before the request
        // finishes is dropped here.
        if (resendStateFlow.value is ResendUiState.Sending) return

        resendStateFlow.value = ResendUiState.Sending
        scope.launch {
            try {
                val response = authClient.startOtpChallenge(StartOtpChallengeRequest(phone = phone))
                // Update the in-component challenge id *before*
                // notifying the parent.
                currentChallengeId = response.challengeId
                // The cooldown starts only on success, so the user can retry straight after a
                // failed resend.
                lastResendSuccessAtMs = nowMs()
                onChallengeIdRefreshed(response.challengeId)
                resendStateFlow.value = ResendUiState.Success(response.challengeId)
            } catch (t: Throwable) {
                logger.warn(
                    "OtpEntry resend failed",
                    listOf(LogField.Safe("errorType", t::class.simpleName ?: "unknown")),
                )
                // A failed resend leaves currentChallengeId untouched, so submit keeps targeting
                // the previous challenge.
                resendStateFlow.value = ResendUiState.Error(
                    message = otpResendErrorMessage(t),
                )
            }
        }
    }

    private fun looksLikeOtp(code: String): Boolean {
        // The check is exactly six characters with no trimming, so " 123456" is rejected.
        if (code.length != OTP_LENGTH) return false
        return code.all { it.isDigit() }
    }

    private companion object {
        const val OTP_LENGTH = 6
    }
}
