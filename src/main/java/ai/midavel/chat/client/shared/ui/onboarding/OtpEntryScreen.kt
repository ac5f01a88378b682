package ai.midavel.chat.client.shared.ui.onboarding

import ai.midavel.chat.client.shared.nav.OnboardingStepUiState
import ai.midavel.chat.client.shared.nav.OtpEntryComponent
import ai.midavel.chat.client.shared.nav.ResendUiState
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonSize
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatTextField
import ai.midavel.chat.uikit.theme.MidavelChat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Number of digits in the OTP code; the segmented entry renders one [ChatTextField] per cell. */
const val OTP_LENGTH: Int = 6

/** Maximum number of digits expected from a single paste or autofill. */
const val MAX_PASTE_LENGTH: Int = 6

/** Width (dp) of one OTP entry cell. */
const val OTP_CELL_WIDTH: Int = 44

/**
 * The OTP code-entry screen: a segmented [OTP_LENGTH]-cell entry plus a "Resend code" action and a
 * "Verify" submit button, bound to [component].
 *
 * Entry cells are individual [ChatTextField]s. Typing a single digit advances focus to the next
 * cell; clearing a cell empties it. Input that delivers several digits at once (paste or IME
 * autofill) is spread across consecutive cells in one pass starting at the edited cell (see
 * `spreadOtpPaste`), so the rest of the pasted string is not dropped.
 *
 * @param component the OTP-entry step component driving entry, submit, and resend actions.
 * @param modifier modifiers applied to the root container.
 * @param onResendClicked invoked when the tappable resend text is clicked; defaults to
 * `component.resend()`.
 */
@Composable
fun OtpEntryScreen(
    component: OtpEntryComponent,
    modifier: Modifier = Modifier,
    onResendClicked: () -> Unit = remember(component) { { component.resend() } },
) {
    val state by component.state.collectAsState()
    val resendState by component.resendState.collectAsState()
    // Every cell starts empty. Verify stays disabled until none of the OTP_LENGTH entries is
    // empty.
    val cells = remember { mutableStateListOf<String>().apply { repeat(OTP_LENGTH) { add("") } } }
    val focusRequesters = remember { Array(OTP_LENGTH) { FocusRequester() } }

    // Keyed on Unit, this focuses the first cell once, when the screen enters composition.
    LaunchedEffect(Unit) {
        focusRequesters[0].requestFocus()
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MidavelChat.colors.background,
    ) {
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
                    text = otpEntryHeading(),
                    color = MidavelChat.colors.text,
                    style = MidavelChat.typography.headlineLarge,
                )
                Text(
                    text = otpEntryBody(component.phone),
                    color = MidavelChat.colors.textSecondary,
                    style = MidavelChat.typography.bodyLarge,
                )

                Spacer(Modifier.height(MidavelChat.spacing.lg))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (index in 0 until OTP_LENGTH) {
                        val cellModifier = Modifier
                            .width(OTP_CELL_WIDTH.dp)
                            .focusRequester(focusRequesters[index])
                        // The lambda captures only the remembered cells list and focusRequesters,
                        // so keying on index and the array keeps one stable handler per cell
                        // across recompositions.
                        val onValueChange = remember(index, focusRequesters) {
                            { incoming: String ->
                                val digits = incoming.filter { it.isDigit() }
                                when {
                                    // Input with no digits at all, such as a typed letter, clears
                                    // the cell rather than keeping its old value.
                                    digits.isEmpty() -> {
                                        cells[index] = ""
                                    }
                                    digits.length == 1 -> {
                                        cells[index] = digits
                                        // On the last cell, focus stays put after a single digit.
                                        if (index < OTP_LENGTH - 1) {
                                            focusRequesters[index + 1].requestFocus()
                                        }
                                    }
                                    // A digit typed into a cell that already holds one replaces
                                    // the old digit instead of spilling into the next cell.
                                    digits.length == 2 && cells[index].length == 1 &&
                                        (digits.startsWith(cells[index]) || digits.endsWith(cells[index])) -> {
                                        cells[index] =
                                            if (digits.startsWith(cells[index])) digits.substring(1) else digits.substring(0, 1)
                                        if (index < OTP_LENGTH - 1) {
                                            focusRequesters[index + 1].requestFocus()
                                        }
                                    }
                                    else -> {
                                        // Other changes with two or more digits are spread from
                                        // this cell onward, one digit per cell.
                                        spreadAcross(cells, index, digits, focusRequesters)
                                    }
                                }
                            }
                        }
                        ChatTextField(
                            cells[index],
                            onValueChange,
                            modifier = cellModifier,
                            enabled = state !is OnboardingStepUiState.Submitting,
                            maxLength = MAX_PASTE_LENGTH,
                            keyboardType = KeyboardType.Number,
                            imeAction = if (index == OTP_LENGTH - 1) {
                                ImeAction.Done
                            } else {
                                ImeAction.Next
                            },
                        )
                    }
                }

                (state as? OnboardingStepUiState.Error)?.message?.let { errorMessage ->
                    Text(
                        text = errorMessage,
                        color = MidavelChat.colors.danger,
                        style = MidavelChat.typography.bodySmall,
                    )
                }

                Spacer(Modifier.height(MidavelChat.spacing.md))

                // Resend is tappable only when idle or after an error. While Sending or after
                // Success it is neither clickable nor shown in the primary color.
                val resendEnabled = resendState is ResendUiState.Idle ||
                    resendState is ResendUiState.Error
                val resendClickModifier = if (resendEnabled) {
                    // Inline tappable text rather than a `ChatButton`; only clickable
                    // while a resend is possible.
                    Modifier.clickable(onClick = onResendClicked)
                } else {
                    Modifier
                }
                Text(
                    text = otpEntryResendLabel(),
                    // Exposes the tappable text as a button to accessibility services.
                    modifier = resendClickModifier.semantics { role = Role.Button },
                    color = if (resendEnabled) {
                        MidavelChat.colors.primary
                    } else {
                        MidavelChat.colors.textMuted
                    },
                    style = MidavelChat.typography.labelLarge,
                )
                // No hint line is shown while idle or sending. Success shows a fixed confirmation,
                // and Error shows its own message in the danger color.
                otpResendHintText(resendState)?.let { hint ->
                    Text(
                        text = hint,
                        color = if (resendState is ResendUiState.Error) {
                            MidavelChat.colors.danger
                        } else {
                            MidavelChat.colors.textSecondary
                        },
                        style = MidavelChat.typography.bodySmall,
                    )
                }
            }

            // The click reads cells at the moment it fires, so it submits the current digits
            // joined in order. For example, cells 1 through 6 holding "1".."6" submit "123456".
            ChatButton(
                onClick = remember(component) {
                    { component.submit(cells.joinToString(separator = "")) }
                },
                variant = ChatButtonVariant.Primary,
                size = ChatButtonSize.Lg,
                enabled = cells.all { it.isNotEmpty() } &&
                    state !is OnboardingStepUiState.Submitting,
                loading = state is OnboardingStepUiState.Submitting,
                fullWidth = true,
            ) {
                Text(otpEntryVerifyButtonLabel())
            }
        }
    }
}

/**
 * Spreads [digits] across consecutive `cells`, starting at [start], one digit per cell, then moves
 * focus to the cell after the last digit written (or the last cell, if the digits reached the end).
 * See `spreadOtpPaste` for the pure form of the same rule.
 */
private fun spreadAcross(
    cells: SnapshotStateList<String>,
    start: Int,
    digits: String,
    focusRequesters: Array<FocusRequester>,
) {
    // The spread works on a plain copy, so the writes below cannot change the input it is still
    // reading.
    val result = spreadOtpPaste(cells.toList(), start, digits)
    for (index in result.cells.indices) {
        // Only cells whose value differs are assigned, so cells the paste did not reach keep their
        // current entries untouched.
        if (cells[index] != result.cells[index]) {
            cells[index] = result.cells[index]
        }
    }
    // focusIndex stays within 0 until OTP_LENGTH, which matches the size of focusRequesters.
    focusRequesters[result.focusIndex].requestFocus()
}

/**
 * Spreads [pastedDigits] across [currentCells] one digit per cell, starting at [startIndex], and
 * returns the resulting cell values plus where focus should move next.
 *
 * @param currentCells the cell values before this paste is applied; positions beyond what is
 * supplied are treated as empty.
 * @param startIndex the cell the paste started from; negative values are treated as 0. Digits
 * beyond the last cell are ignored.
 * @param pastedDigits the digit string pasted or autofilled; the caller filters out non-digits.
 * @return the spread result. `focusIndex` is the cell right after the last digit written, clamped
 * to the last cell.
 */
internal fun spreadOtpPaste(
    currentCells: List<String>,
    startIndex: Int,
    pastedDigits: String,
    otpLength: Int = OTP_LENGTH,
): OtpPasteSpread {
    // A negative start behaves as 0, so the writes below never use a negative index.
    val safeStart = startIndex.coerceAtLeast(0)
    // The result always has exactly otpLength entries. Missing entries in currentCells become "",
    // and extra ones are dropped.
    val result = MutableList(otpLength) { currentCells.getOrNull(it) ?: "" }
    var writeIndex = safeStart
    for (char in pastedDigits) {
        // Digits past the last cell are discarded. Example: start 4 with "123456" writes only "1"
        // and "2" into cells 4 and 5.
        if (writeIndex >= otpLength) break
        result[writeIndex] = char.toString()
        writeIndex++
    }
    // Clamped to the last cell so focus never runs past the row, then to 0 so a zero length still
    // yields a valid index. Example: start 2 with "1234" fills cells 2–5, leaves writeIndex at 6
    // and gives focus 5.
    val focusIndex = writeIndex.coerceAtMost(otpLength - 1).coerceAtLeast(0)
    return OtpPasteSpread(cells = result, focusIndex = focusIndex)
}

/** Heading for the OTP-entry screen. */
fun otpEntryHeading(): String = "Enter the code"

/** Body copy: confirms the phone number the code was sent to (if known). */
fun otpEntryBody(phone: String): String =
    if (phone.isNotBlank()) "We sent a code to $phone" else "We sent a code to your phone."

/** Label for the resend action. */
fun otpEntryResendLabel(): String = "Resend code"

/** Label for the submit button. */
fun otpEntryVerifyButtonLabel(): String = "Verify"

/** Feedback line for [ResendUiState], or `null` when there is nothing to show. */
fun otpResendHintText(state: ResendUiState): String? = when (state) {
    is ResendUiState.Idle, is ResendUiState.Sending -> null
    is ResendUiState.Success -> "Code sent again"
    is ResendUiState.Error -> state.message
}
