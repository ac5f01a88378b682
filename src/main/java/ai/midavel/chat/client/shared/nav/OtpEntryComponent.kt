package ai.midavel.chat.client.shared.nav

import ai.midavel.chat.sdk.transport.MidavelChatHttpException
import kotlinx.coroutines.flow.StateFlow

/**
 * OTP entry sub-component. OTP is step 2 of the sign-up flow: after the
 * user submits their phone we exchange the challenge id and digit code
 * for an account + completion ticket.
 */
interface OtpEntryComponent {
    /**
     * This tracks [submit] progress only. Resend outcomes go to [resendState] and never replace
     * this value, so a failed resend cannot clear an in-progress or failed submission. A format
     * error here is non-retryable, while server-side failures are mapped by the shared auth error
     * mapping.
     */
    val state: StateFlow<OnboardingStepUiState>

    /**
     * Phone supplied by the user in step 1; carried as context for the
     * view copy ("Enter the code we sent to {phone}").
     */
    val phone: String

    /** Submit handler for the 6-digit OTP code. */
    fun submit(otpCode: String)

    /**
     * UI state for the "Resend code" affordance. Driven independently
     * of [state] so a failed resend doesn't wipe the OTP entry the
     * user was already filling in.
     * Separate from state, so resend progress and code-submission progress are reported
     * independently.
     */
    val resendState: StateFlow<ResendUiState>

    /**
     * Issue `startOtpChallenge` again for the same [phone]. On success
     * the challenge id is replaced so a subsequent [submit] targets the
     * latest challenge. Cooldown is enforced client-side.
     */
    fun resend()
}

/** Resend cooldown in milliseconds. */
const val RESEND_COOLDOWN_MS: Long = 30_000L

/**
 * Decide the user-facing copy for an SDK error from
 * [OtpEntryComponent.resend].
 */
fun otpResendErrorMessage(error: Throwable): String = when (error) {
    is MidavelChatHttpException.RateLimited -> "Too many requests. Please wait a moment and try again."
    is MidavelChatHttpException.ServerError -> "Service temporarily unavailable. Please try again."
    is MidavelChatHttpException.Network -> "Couldn't reach the server. Check your connection and try again."
    else -> "Couldn't resend the code. Please try again."
}
