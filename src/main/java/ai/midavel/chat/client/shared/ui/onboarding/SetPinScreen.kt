/*
 * Shows an onboarding step where the user can type a numeric PIN or skip, and reports the result
 * to a SetPinComponent through submit. The screen text comes from small string functions. Two
 * length constants control both input filtering and when the submit button is enabled. The typed
 * PIN lives only in local remembered state and is cleaned on every change. The component receives
 * the PIN or, on skip, an empty string.
 */
package ai.midavel.chat.client.shared.ui.onboarding

import ai.midavel.chat.client.shared.nav.SetPinComponent
import ai.midavel.chat.uikit.components.ChatButtonSize
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatTextField
import ai.midavel.chat.uikit.theme.MidavelChat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * Lower bound of the inclusive 4..6 range that enables the submit button.
 */
public const val MIN_PIN_LENGTH = 4
/**
 * Serves both to truncate typed input and as the field's maxLength, so the held PIN never exceeds
 * six characters.
 */
public const val MAX_PIN_LENGTH = 6

public fun setPinHeading(): String = "Set a PIN (optional)"

public fun setPinBody(): String =
    "A 4-6 digit PIN locks the app on this device. You can skip " +
        "this and set it later from Settings."

public fun setPinFieldLabel(): String = "PIN"

public fun setPinFieldPlaceholder(): String = "••••"

public fun setPinSubmitButtonLabel(): String = "Set PIN"

public fun setPinSkipButtonLabel(): String = "Skip"

/**
 * Onboarding step with a single input for an optional 4-6 digit PIN.
 *
 * Submit hands the entered PIN to the component. Skip submits an
 * empty PIN instead.
 */
@Composable
public fun SetPinScreen(
    component: SetPinComponent,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions by remember, but not saved across configuration changes or
    // process death, so a rotation clears the typed PIN.
    var pin by remember { mutableStateOf("") }
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MidavelChat.colors.background,
    ) {
        // SpaceBetween pins the text-and-field group to the top and the button group to the
        // bottom.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(MidavelChat.spacing.xl),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(MidavelChat.spacing.xl4))
                Text(
                    text = setPinHeading(),
                    style = MidavelChat.typography.headlineLarge,
                    color = MidavelChat.colors.text,
                )
                Text(
                    text = setPinBody(),
                    style = MidavelChat.typography.bodyLarge,
                    color = MidavelChat.colors.textSecondary,
                )
                Spacer(Modifier.height(MidavelChat.spacing.lg))
                // Each change keeps only digits, then the first six: pasting "12a3456789" becomes
                // "123456789" and then "123456", so bad characters are dropped rather than
                // rejecting the whole edit.
                ChatTextField(
                    value = pin,
                    onValueChange = { incoming -> pin = incoming.filter(Char::isDigit).take(MAX_PIN_LENGTH) },
                    label = setPinFieldLabel(),
                    placeholder = setPinFieldPlaceholder(),
                    singleLine = true,
                    maxLength = MAX_PIN_LENGTH,
                    keyboardType = KeyboardType.NumberPassword,
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // Enabled only for lengths 4 to 6: "123" is disabled and "1234" is enabled.
                // Because of that, this button never sends an empty string.
                ChatButton(
                    onClick = { component.submit(pin) },
                    variant = ChatButtonVariant.Primary,
                    size = ChatButtonSize.Lg,
                    enabled = pin.length in MIN_PIN_LENGTH..MAX_PIN_LENGTH,
                    fullWidth = true,
                ) {
                    Text(setPinSubmitButtonLabel())
                }
                // Always enabled and ignores any typed digits. The empty string it sends is the
                // only way submit can receive a PIN shorter than four digits.
                ChatButton(
                    onClick = { component.submit("") },
                    variant = ChatButtonVariant.Ghost,
                    size = ChatButtonSize.Lg,
                    fullWidth = true,
                ) {
                    Text(setPinSkipButtonLabel())
                }
            }
        }
    }
}
