/*
 * Renders the device-registration onboarding step from a component's observed state and starts
 * that registration when the screen appears. The composable collects the component's state flow
 * and launches start() in an effect keyed on the component. On each state change it picks one of
 * three layouts: a spinner with progress text, a success line, or an error with an optional retry
 * that calls start() again. The user-facing strings come from the top-level functions below.
 */
package ai.midavel.chat.client.shared.ui.onboarding

import ai.midavel.chat.client.shared.nav.DeviceRegisterComponent
import ai.midavel.chat.client.shared.nav.OnboardingStepUiState
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonSize
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Driven by [DeviceRegisterComponent.state]:
 *  - `Idle` / `Submitting` show a spinner + progress copy + sub-line.
 *  - `Success` shows "Done — taking you in".
 *  - `Error` shows the error copy + the message, and a Retry button when the error is retryable.
 */
@Composable
fun DeviceRegisterScreen(
    component: DeviceRegisterComponent,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes this function whenever the flow emits, and the delegated property
    // always reads the latest value.
    val state by component.state.collectAsState()

    // Start registration when the screen enters composition (and again if the component changes).
    LaunchedEffect(component) { component.start() }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MidavelChat.colors.background,
    ) {
        // The Box centres the column inside the screen, keeping xl padding from every edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(MidavelChat.spacing.xl),
            contentAlignment = Alignment.Center,
        ) {
            // spacedBy inserts an md gap only between children, so the single-text Success layout
            // has no gaps at all.
            Column(
                verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The state is bound to s because a delegated property cannot be smart cast, and
                // Error's message and isRetryable are read through s.
                when (val s = state) {
                    is OnboardingStepUiState.Error -> {
                        Text(
                            text = deviceRegisterErrorTitle(),
                            color = MidavelChat.colors.text,
                            style = MidavelChat.typography.titleLarge,
                            textAlign = TextAlign.Center,
                        )
                        // The message comes from the Error state itself and is shown beneath the
                        // fixed title in the danger colour.
                        Text(
                            text = s.message,
                            color = MidavelChat.colors.danger,
                            style = MidavelChat.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                        // When the error is not retryable, no button is drawn, and nothing on this
                        // screen can call start() again.
                        if (s.isRetryable) {
                            // Retry calls start() directly because the LaunchedEffect key has not
                            // changed, so the effect will not run a second time on its own.
                            ChatButton(
                                onClick = { component.start() },
                                variant = ChatButtonVariant.Primary,
                                size = ChatButtonSize.Lg,
                            ) {
                                Text(deviceRegisterRetryButtonLabel())
                            }
                        }
                    }

                    is OnboardingStepUiState.Success -> {
                        Text(
                            text = deviceRegisterSuccessLabel(),
                            color = MidavelChat.colors.text,
                            style = MidavelChat.typography.titleLarge,
                            textAlign = TextAlign.Center,
                        )
                    }

                    is OnboardingStepUiState.Idle, OnboardingStepUiState.Submitting -> {
                        // Idle and Submitting share this layout, so progress shows even before
                        // start() moves the state out of Idle. Submitting is matched by equality,
                        // not by type.
                        CircularProgressIndicator(
                            modifier = Modifier.size(SPINNER_SIZE.dp),
                            color = MidavelChat.colors.primary,
                        )
                        Text(
                            text = deviceRegisterInProgressLabel(),
                            color = MidavelChat.colors.textSecondary,
                            style = MidavelChat.typography.bodyLarge,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            text = deviceRegisterInProgressSubtitle(),
                            color = MidavelChat.colors.textMuted,
                            style = MidavelChat.typography.bodySmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

fun deviceRegisterInProgressLabel(): String = "Setting up your secure device..."

fun deviceRegisterInProgressSubtitle(): String =
    "Generating MLS key package and registering with the gateway."

fun deviceRegisterErrorTitle(): String = "Couldn't register your device"

fun deviceRegisterRetryButtonLabel(): String = "Retry"

fun deviceRegisterSuccessLabel(): String = "Done \u2014 taking you in"

/**
 * The size is applied in dp at the use site, so 48 becomes 48.dp.
 */
private const val SPINNER_SIZE: Int = 48
