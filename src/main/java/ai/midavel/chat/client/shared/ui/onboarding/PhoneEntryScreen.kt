/*
 * Renders a phone-number step of onboarding with a digits-only field and a send button. Both the
 * button and the keyboard Send action pass the local input through formatPhone and then to
 * PhoneEntryComponent.submit. The component's state flow drives the screen back: Submitting
 * disables the field and shows the button as loading, and Error shows its message under the field.
 * The typed text lives only in this composable, and the component sees it only on submit.
 */
package ai.midavel.chat.client.shared.ui.onboarding

import ai.midavel.chat.client.shared.nav.OnboardingStepUiState
import ai.midavel.chat.client.shared.nav.PhoneEntryComponent
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonSize
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatTextField
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.Spacer

/**
 * Upper bound on how many digits the field keeps; extra digits typed or pasted are cut off.
 */
const val MAX_DIGITS = 15

/**
 * Phone number entry screen. Accepts digits only, capped at [MAX_DIGITS].
 */
@Composable
fun PhoneEntryScreen(
    component: PhoneEntryComponent,
    modifier: Modifier = Modifier,
) {
    // Recomposes the screen whenever the component emits a new step state, so the enabled, loading
    // and error values below always follow the latest state.
    val state by component.state.collectAsState()
    // Held with remember, so the text lasts across recompositions but is not part of the
    // component's state.
    var input by remember { mutableStateOf("") }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MidavelChat.colors.background,
    ) {
        // SpaceBetween keeps the heading and field group at the top and pushes the button to the
        // bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(MidavelChat.spacing.xl),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(MidavelChat.spacing.xl4))
                Text(
                    text = phoneEntryHeading(),
                    color = MidavelChat.colors.text,
                    style = MidavelChat.typography.headlineLarge,
                )
                Text(
                    text = phoneEntryBody(),
                    color = MidavelChat.colors.textSecondary,
                    style = MidavelChat.typography.bodyLarge,
                )
                Spacer(Modifier.height(MidavelChat.spacing.lg))

                // Read once per recomposition and shared by the field, so typing is locked while a
                // submit is in flight.
                val isSubmitting = state is OnboardingStepUiState.Submitting
                // Each change is filtered to digits and then trimmed, so pasting "0712 345 678"
                // stores "0712345678".
                ChatTextField(
                    label = phoneEntryFieldLabel(),
                    value = input,
                    onValueChange = { raw ->
                        input = raw.filter(Char::isDigit).take(MAX_DIGITS)
                    },
                    placeholder = phoneEntryFieldPlaceholder(),
                    leadingIcon = {
                        Text(
                            text = phoneEntryCountryCodePrefix(),
                            color = MidavelChat.colors.textSecondary,
                            style = MidavelChat.typography.bodyLarge,
                        )
                    },
                    errorText = (state as? OnboardingStepUiState.Error)?.message,
                    enabled = !isSubmitting,
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Send,
                    onImeAction = {
                        if (input.isNotBlank() && state !is OnboardingStepUiState.Submitting) {
                            // Uses the same blank and Submitting checks as the button's enabled
                            // flag, so the keyboard cannot send what the button would refuse.
                            component.submit(formatPhone(input))
                        }
                    },
                )
            }

            // The click handler has no checks of its own and relies on the enabled flag to block
            // blank or repeated submits.
            ChatButton(
                onClick = { component.submit(formatPhone(input)) },
                variant = ChatButtonVariant.Primary,
                size = ChatButtonSize.Lg,
                enabled = input.isNotBlank() && state !is OnboardingStepUiState.Submitting,
                loading = state is OnboardingStepUiState.Submitting,
                fullWidth = true,
            ) {
                Text(phoneEntrySendCodeButtonLabel())
            }
        }
    }
}

/**
 * Prefixes local phone digits with the `+255` country code, dropping a
 * leading `0`; numbers already starting with `+` are kept as they are.
 */
fun formatPhone(digits: String): String {
    // Only the first matching branch applies, so only one leading zero is removed: "0712345678"
    // becomes "+255712345678", and "712345678" gives the same result.
    val trimmed = digits.trim()
    return when {
        trimmed.startsWith("+") -> trimmed
        trimmed.startsWith("0") -> "+255" + trimmed.removePrefix("0")
        else -> "+255$trimmed"
    }
}

fun phoneEntryHeading(): String = "What's your phone number?"

fun phoneEntryBody(): String = "We'll send you a 6-digit code to verify."

fun phoneEntryFieldLabel(): String = "Phone"

fun phoneEntryFieldPlaceholder(): String = "0712 345 678"

/**
 * Shown as the field's leading icon and matches the prefix that formatPhone adds.
 */
fun phoneEntryCountryCodePrefix(): String = "+255"

fun phoneEntrySendCodeButtonLabel(): String = "Send code"
