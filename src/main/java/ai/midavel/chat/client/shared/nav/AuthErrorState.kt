package ai.midavel.chat.client.shared.nav

import ai.midavel.chat.sdk.transport.MidavelChatHttpException

/**
 * The error an onboarding step (phone, code, device registration) shows for a failed call.
 * Input the server rejected can't succeed unchanged, so it is not retryable; transient failures
 * are.
 */
fun mapAuthErrorState(error: Throwable): OnboardingStepUiState.Error = when (error) {
    is MidavelChatHttpException.Validation -> OnboardingStepUiState.Error(error.errorMessage, isRetryable = false)
    is MidavelChatHttpException.BadRequest, is MidavelChatHttpException.NotFound ->
        OnboardingStepUiState.Error("That didn't work. Check what you entered and try again.", isRetryable = false)
    is MidavelChatHttpException.Unauthorized, is MidavelChatHttpException.Forbidden ->
        OnboardingStepUiState.Error("Sign-in expired. Please start again.", isRetryable = false)
    is MidavelChatHttpException.RateLimited, is MidavelChatHttpException.ServerError, is MidavelChatHttpException.Network ->
        OnboardingStepUiState.Error(otpResendErrorMessage(error), isRetryable = true)
    else -> OnboardingStepUiState.Error("Something went wrong. Please try again.", isRetryable = true)
}
