package ai.midavel.chat.client.shared.ui.settings.devices

import ai.midavel.chat.client.shared.nav.settings.devices.DeviceRow
import ai.midavel.chat.client.shared.nav.settings.devices.DevicesSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.devices.DevicesUiState
import ai.midavel.chat.client.shared.nav.settings.devices.EnterLinkCodeError
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatCard
import ai.midavel.chat.uikit.components.ChatToastHost
import ai.midavel.chat.uikit.components.rememberChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

import java.time.DayOfWeek
import java.time.Month

import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * "Devices" section card: a single [ChatCard] listing the account's devices. The
 * link, enter-link-code and revoke flows are shown as dialogs over the card, and
 * terminal link states are surfaced as toasts. All actions go through [component].
 */
@Composable
public fun DevicesSectionUi(
    component: DevicesSettingsComponent,
    modifier: Modifier = Modifier,
) {
    val uiState by component.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the row whose revoke confirmation is open; null means no dialog.
    var pendingRevoke by remember { mutableStateOf<DeviceRow?>(null) }
    // Section-local toast state; the host is anchored at the bottom of the section box.
    val toastState = rememberChatToastHostState()
    // Separate scope for showing toasts from click handlers.
    val toastScope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once each time the section enters composition, not on every
    // state change.
    LaunchedEffect(Unit) {
        component.refresh()
    }

    // A Box so the toast host can be aligned over the bottom of the card.
    Box(modifier = modifier.fillMaxWidth()) {
        ChatCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = devicesSectionTitle(),
                style = MidavelChat.typography.titleMedium,
                color = MidavelChat.colors.text,
            )
            Spacer(Modifier.height(MidavelChat.spacing.sm))

            when (val s = uiState) {
                is DevicesUiState.Loading -> Text(
                    text = devicesLoadingLabel(),
                    style = MidavelChat.typography.bodyMedium,
                    color = MidavelChat.colors.textMuted,
                )

                is DevicesUiState.Ready -> {
                    if (s.devices.isEmpty()) {
                        Text(
                            text = devicesEmptyStateLabel(),
                            style = MidavelChat.typography.bodyMedium,
                            color = MidavelChat.colors.textMuted,
                        )
                    } else {
                        // The id is looked up in the same list that was rendered. If no row
                        // matches, pendingRevoke stays null and no dialog opens.
                        DeviceList(s.devices, onRevoke = { id ->
                            pendingRevoke = s.devices.firstOrNull { it.deviceId == id }
                        })
                    }
                    Spacer(Modifier.height(MidavelChat.spacing.md))
                    ChatButton(
                        onClick = { scope.launch { component.startLink() } },
                        variant = ChatButtonVariant.Secondary,
                    ) {
                        Text(text = linkNewDeviceButtonLabel())
                    }
                    // Entry point for entering a link code shown on another device.
                    Spacer(Modifier.height(MidavelChat.spacing.sm))
                    TextButton(onClick = { component.openCompleteLinkDialog() }) {
                        Text(text = enterLinkCodeButtonLabel())
                    }
                }

                is DevicesUiState.LinkInProgress -> {
                    // The pre-link rows stay visible beneath the link dialog. If there
                    // are none, the empty-state copy is shown so the section never
                    // collapses to nothing.
                    if (s.baseDevices.isNotEmpty()) {
                        // The base list keeps its revoke handler here, so a revoke dialog can open
                        // from a row while the link dialog is up.
                        DeviceList(s.baseDevices, onRevoke = { id ->
                            pendingRevoke = s.baseDevices.firstOrNull { it.deviceId == id }
                        })
                    } else {
                        Text(
                            text = devicesEmptyStateLabel(),
                            style = MidavelChat.typography.bodyMedium,
                            color = MidavelChat.colors.textMuted,
                        )
                    }
                }

                is DevicesUiState.LinkComplete -> {
                    // Show the refreshed list until the effect below refreshes the state.
                    DeviceList(s.refreshedDevices, onRevoke = { id ->
                        pendingRevoke = s.refreshedDevices.firstOrNull { it.deviceId == id }
                    })
                }

                is DevicesUiState.LinkExpired -> {
                    // Soft loading label until the refresh below repopulates the list.
                    Text(
                        text = devicesLoadingLabel(),
                        style = MidavelChat.typography.bodyMedium,
                        color = MidavelChat.colors.textMuted,
                    )
                }

                is DevicesUiState.EnteringLinkCode -> {
                    // Rows stay visible behind the enter-code dialog; revoking is not
                    // offered while a code is being entered.
                    DeviceList(s.baseDevices, onRevoke = {})
                }

                is DevicesUiState.LinkCompletedAccepted -> {
                    // Same soft loading label as LinkExpired until the refresh below
                    // repopulates the list.
                    Text(
                        text = devicesLoadingLabel(),
                        style = MidavelChat.typography.bodyMedium,
                        color = MidavelChat.colors.textMuted,
                    )
                }

                is DevicesUiState.Error -> {
                    Text(
                        text = s.message,
                        style = MidavelChat.typography.bodyMedium,
                        color = MidavelChat.colors.danger,
                    )
                    // Non-retryable errors show only the message, so the user has no in-card way
                    // to refresh from them.
                    if (s.isRetryable) {
                        Spacer(Modifier.height(MidavelChat.spacing.sm))
                        ChatButton(
                            onClick = { scope.launch { component.refresh() } },
                            variant = ChatButtonVariant.Secondary,
                        ) {
                            Text(text = devicesRetryButtonLabel())
                        }
                    }
                }
            }
        }

        // Link-code dialog shown while a link is in progress.
        val linkDialogState = (uiState as? DevicesUiState.LinkInProgress)
        if (linkDialogState != null) {
            // Dismissing outside the dialog and pressing Cancel both go through cancelLink, so the
            // link cannot be left half-closed.
            AlertDialog(
                onDismissRequest = { component.cancelLink() },
                confirmButton = {
                    TextButton(onClick = { component.cancelLink() }) {
                        Text(text = linkInProgressDialogCancelLabel())
                    }
                },
                title = { Text(text = linkInProgressDialogTitle()) },
                text = {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = linkInProgressDialogBody(),
                            style = MidavelChat.typography.bodyMedium,
                            color = MidavelChat.colors.textMuted,
                        )
                        Spacer(Modifier.height(MidavelChat.spacing.md))
                        Text(
                            text = linkDialogState.linkCode,
                            style = MaterialTheme.typography.titleLarge,
                            color = MidavelChat.colors.text,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                },
            )
        }

        // Complete-link dialog: the user types the code shown on the other device.
        // The submit button is disabled while `entering.submitting` is set.
        val enteringDialogState = uiState as? DevicesUiState.EnteringLinkCode
        if (enteringDialogState != null) {
            // Field-local seed so each new dialog mount starts with an empty text.
            var pendingCode by remember { mutableStateOf("") }
            AlertDialog(
                onDismissRequest = { component.cancelCompleteLink() },
                title = { Text(text = enterLinkCodeDialogTitle()) },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = enterLinkCodeDialogBody(),
                            style = MidavelChat.typography.bodyMedium,
                            color = MidavelChat.colors.textMuted,
                        )
                        Spacer(Modifier.height(MidavelChat.spacing.sm))
                        // Single-line so pasted codes don't carry newlines.
                        OutlinedTextField(
                            value = pendingCode,
                            onValueChange = { pendingCode = it },
                            enabled = !enteringDialogState.submitting,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        if (enteringDialogState.error != null) {
                            Spacer(Modifier.height(MidavelChat.spacing.xs))
                            Text(
                                text = enterLinkCodeErrorMessage(enteringDialogState.error),
                                style = MidavelChat.typography.bodySmall,
                                color = MidavelChat.colors.danger,
                            )
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            // Fire-and-forget — the effect below shows the toast and
                            // refreshes once the code is accepted.
                            scope.launch { component.completeLink(pendingCode) }
                        },
                        enabled = !enteringDialogState.submitting,
                    ) {
                        Text(text = enterLinkCodeSubmitLabel())
                    }
                },
                dismissButton = {
                    TextButton(onClick = { component.cancelCompleteLink() }) {
                        Text(text = enterLinkCodeCancelLabel())
                    }
                },
            )
        }

        // Toast and refresh when a link flow reaches a terminal state. The new
        // device's label, when present, is used as the toast text. The refresh runs in the
        // section's scope: its Loading state changes this effect's key, which would cancel a
        // refresh run inside the effect and leave the section loading.
        LaunchedEffect(uiState) {
            when (val terminal = uiState) {
                is DevicesUiState.LinkComplete -> {
                    // refresh() runs only after show returns, so the toast is issued before the
                    // state leaves this terminal value.
                    toastState.show(
                        ChatToastMessage(
                            variant = ChatToastVariant.Info,
                            text = linkCompletedToastText(terminal.newDevice.label),
                        ),
                    )
                    scope.launch { component.refresh() }
                }
                is DevicesUiState.LinkExpired -> {
                    toastState.show(
                        ChatToastMessage(
                            variant = ChatToastVariant.Info,
                            text = linkExpiredToastText(),
                        ),
                    )
                    scope.launch { component.refresh() }
                }
                is DevicesUiState.LinkCompletedAccepted -> {
                    toastState.show(
                        ChatToastMessage(
                            variant = ChatToastVariant.Info,
                            text = enterLinkCodeAcceptedToast(),
                        ),
                    )
                    scope.launch { component.refresh() }
                }
                else -> Unit // not a terminal link state — nothing to surface
            }
        }

        // Revoke confirmation dialog for the row picked in the list.
        val revokeTarget = pendingRevoke
        // The local copy fixes the target row for this dialog, so the click handler revokes the
        // row that was shown even if pendingRevoke changes later.
        if (revokeTarget != null) {
            AlertDialog(
                onDismissRequest = { pendingRevoke = null },
                confirmButton = {
                    ChatButton(
                        onClick = {
                            // Clear pendingRevoke only on success so the dialog stays
                            // visible on failure and the user can retry.
                            scope.launch {
                                try {
                                    component.revoke(revokeTarget.deviceId)
                                    pendingRevoke = null
                                } catch (e: Throwable) {
                                    // Surface the failure via a danger toast.
                                    toastScope.launch {
                                        toastState.show(
                                            ChatToastMessage(
                                                variant = ChatToastVariant.Error,
                                                text = e.message
                                                    ?: "Failed to revoke device. Please try again.",
                                            ),
                                        )
                                    }
                                }
                            }
                        },
                        variant = ChatButtonVariant.Danger,
                    ) {
                        Text(text = deviceRevokeConfirmButtonLabel())
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingRevoke = null }) {
                        Text(text = deviceRevokeDialogCancelLabel())
                    }
                },
                title = { Text(text = revokeConfirmTitle()) },
                text = { Text(text = revokeConfirmBody()) },
            )
        }

        // Toasts anchored at the bottom of the section.
        ChatToastHost(
            state = toastState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * Device rows stacked in a column, separated by a [MidavelChat.spacing] `sm` gap.
 * Each row's revoke button reports the device id through [onRevoke].
 */
@Composable
private fun DeviceList(
    devices: List<DeviceRow>,
    onRevoke: (deviceId: String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The spacer goes before every row except the first, so there is no gap above the list.
        devices.forEachIndexed { index, row ->
            if (index > 0) Spacer(Modifier.height(MidavelChat.spacing.sm))
            DeviceRowUi(row, onRevoke = onRevoke)
        }
    }
}

/**
 * Formats the "Added" date string shown under a device row. Returns null when
 * [createdAtMs] is null so callers can skip the Text composable entirely.
 *
 * Resolution buckets:
 *  - 0 days delta  → "Added today"
 *  - 1 day delta   → "Added yesterday"
 *  - 2..6 days delta → "Added Mon" / "Added Tue" ...
 *  - otherwise, same year  → "Added May 31"
 *  - otherwise, different year → "Added Mar 15, 2024"
 */
public fun deviceRowAddedLabel(
    createdAtMs: Long?,
    nowMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String? {
    // A null creation time returns null, and the caller then omits the "Added" line.
    if (createdAtMs == null) return null
    val created = Instant.fromEpochMilliseconds(createdAtMs).toLocalDateTime(timeZone)
    val now = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(timeZone)
    val dateEpochDays = created.date.toEpochDays()
    val nowEpochDays = now.date.toEpochDays()
    // Days are counted between calendar dates in timeZone, not in 24-hour spans. Created at 23:30
    // and now at 00:10 the next day gives 1, so "Added yesterday" after forty minutes.
    val deltaDays = nowEpochDays - dateEpochDays
    return when {
        deltaDays == 0 -> "Added today"
        deltaDays == 1 -> "Added yesterday"
        // A gap of 7 would land on today's weekday again, so weekday names stop at 6 and older
        // rows get a month and day.
        deltaDays in 2L..6L -> "Added ${deviceRowDayOfWeekAbbrev(created.date.dayOfWeek)}"
        // A negative delta, from a creation time after nowMs, skips the relative buckets and lands
        // here or in the year branch. Created Dec 20 2024 with now Jan 5 2025 gives "Added Dec 20,
        // 2024".
        created.date.year == now.date.year ->
            "Added ${deviceRowMonthAbbrev(created.date.month)} ${created.date.dayOfMonth}"
        else ->
            "Added ${deviceRowMonthAbbrev(created.date.month)} ${created.date.dayOfMonth}, ${created.date.year}"
    }
}

/**
 * Fixed English abbreviations, independent of the device locale.
 */
public fun deviceRowDayOfWeekAbbrev(day: DayOfWeek): String = when (day) {
    DayOfWeek.MONDAY -> "Mon"
    DayOfWeek.TUESDAY -> "Tue"
    DayOfWeek.WEDNESDAY -> "Wed"
    DayOfWeek.THURSDAY -> "Thu"
    DayOfWeek.FRIDAY -> "Fri"
    DayOfWeek.SATURDAY -> "Sat"
    DayOfWeek.SUNDAY -> "Sun"
    else -> "—"
}

/**
 * Fixed English abbreviations, independent of the device locale.
 */
public fun deviceRowMonthAbbrev(month: Month): String = when (month) {
    Month.JANUARY -> "Jan"
    Month.FEBRUARY -> "Feb"
    Month.MARCH -> "Mar"
    Month.APRIL -> "Apr"
    Month.MAY -> "May"
    Month.JUNE -> "Jun"
    Month.JULY -> "Jul"
    Month.AUGUST -> "Aug"
    Month.SEPTEMBER -> "Sep"
    Month.OCTOBER -> "Oct"
    Month.NOVEMBER -> "Nov"
    Month.DECEMBER -> "Dec"
    else -> "—"
}

@Composable
private fun DeviceRowUi(
    row: DeviceRow,
    onRevoke: (deviceId: String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
    ) {
        // weight(1f) gives the text column only the width left after the revoke button, so long
        // labels do not push the button off the row.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Prefer the device label as the primary text; fall back to the
            // deviceId when the label is null.
            Text(
                text = row.label ?: row.deviceId,
                style = MidavelChat.typography.bodyMedium,
                color = MidavelChat.colors.text,
                maxLines = 1,
            )
            // Secondary status row: the "This device" / "Primary" badges.
            val caption = when {
                // isCurrent is checked first, so a row that is both current and primary shows only
                // "This device".
                row.isCurrent -> "This device"
                row.isPrimary -> "Primary"
                else -> null
            }
            if (caption != null) {
                Spacer(Modifier.height(MidavelChat.spacing.xs))
                Text(
                    text = caption,
                    style = MidavelChat.typography.labelSmall,
                    color = MidavelChat.colors.textMuted,
                    maxLines = 1,
                )
            }
            // "Added" date under the status badge.
            val addedLabel = deviceRowAddedLabel(
                createdAtMs = row.createdAtMs,
                nowMs = Clock.System.now().toEpochMilliseconds(),
            )
            if (addedLabel != null) {
                Spacer(Modifier.height(MidavelChat.spacing.xs))
                Text(
                    text = addedLabel,
                    style = MidavelChat.typography.labelSmall,
                    color = MidavelChat.colors.textMuted,
                    maxLines = 1,
                )
            }
        }
        // Revoke Danger button: visible only on non-current, non-primary rows.
        // The confirmation dialog handles the actual suspend call.
        if (!row.isPrimary && !row.isCurrent) {
            ChatButton(
                onClick = { onRevoke(row.deviceId) },
                variant = ChatButtonVariant.Danger,
            ) {
                Text(text = deviceRevokeRowButtonLabel())
            }
        }
    }
}

/** Revoke confirmation dialog title. */
public fun revokeConfirmTitle(): String = "Revoke device?"

/** Revoke confirmation dialog body. */
public fun revokeConfirmBody(): String =
    "The device will be signed out and lose access to your messages on this account. You can re-link it later by signing in again."

/** Toast text after a device was revoked. */
public fun deviceRevokedToastText(): String = "Device revoked"

// ── Section UI strings

public fun devicesSectionTitle(): String = "Devices"
public fun devicesLoadingLabel(): String = "Loading devices…"
public fun devicesRetryButtonLabel(): String = "Retry"
public fun devicesEmptyStateLabel(): String = "No devices found"

/** Per-row Revoke button label. */
public fun deviceRevokeRowButtonLabel(): String = "Revoke"

/** Confirmation dialog Confirm button label (Danger variant). */
public fun deviceRevokeConfirmButtonLabel(): String = "Revoke"

/** Confirmation dialog Cancel button label. */
public fun deviceRevokeDialogCancelLabel(): String = "Cancel"

// ── "Link a new device" affordance label.
public fun linkNewDeviceButtonLabel(): String = "Link a new device"

// Link dialog copy.
public fun linkInProgressDialogTitle(): String = "Link a new device"
public fun linkInProgressDialogBody(): String =
    "Open Settings → Devices on your other device and enter this code."
public fun linkInProgressDialogCancelLabel(): String = "Cancel"

/**
 * Toast text for the `LinkComplete` terminal state. Uses the new device's
 * [DeviceRow.label] when present; falls back to a generic "Device linked" when the
 * label is null or blank.
 */
public fun linkCompletedToastText(deviceLabel: String?): String =
    if (deviceLabel.isNullOrBlank()) "Device linked" else "$deviceLabel linked"

/** Toast text for the `LinkExpired` terminal state. */
public fun linkExpiredToastText(): String = "Code expired. Try again."

// ── Error-message copy.

/** Error message shown when there is no signed-in session. */
public fun devicesErrorMessageNoSession(): String =
    "Sign in to manage your devices."

/** Error message shown when starting a link fails. */
public fun devicesErrorMessageLinkStartFailed(): String =
    "Couldn't start a link right now. Try again."

// ── User-facing strings for the Complete-Link flow.

/** Entry-point button label. */
public fun enterLinkCodeButtonLabel(): String = "Enter link code"

/** Dialog title for the Complete-Link dialog. */
public fun enterLinkCodeDialogTitle(): String = "Enter link code"

/** Dialog body — short instruction copy for the second-device user. */
public fun enterLinkCodeDialogBody(): String =
    "Type or paste the code shown on your other device."

/** Confirm button label in the Complete-Link dialog. */
public fun enterLinkCodeSubmitLabel(): String = "Link"

/** Cancel button label in the Complete-Link dialog. */
public fun enterLinkCodeCancelLabel(): String = "Cancel"

/** Toast text for [DevicesUiState.LinkCompletedAccepted]. */
public fun enterLinkCodeAcceptedToast(): String = "Device linked"

/**
 * Maps an [EnterLinkCodeError] to the user-visible inline error string inside the
 * Complete-Link dialog. The wording is imperative and actionable so the user knows
 * what to do next.
 */
public fun enterLinkCodeErrorMessage(error: EnterLinkCodeError): String = when (error) {
    // Used as an expression, this when must cover every EnterLinkCodeError case, so a new case
    // fails to compile until it gets text here.
    EnterLinkCodeError.InvalidFormat -> "Please enter the code from your other device."
    EnterLinkCodeError.LinkCodeExpired ->
        "That code expired or has already been used. Ask your other device to generate a new one."
    EnterLinkCodeError.DeviceOwnerMismatch ->
        "This device can't link to that code. Make sure you're signed into the same account on both devices."
    EnterLinkCodeError.NetworkOrServer -> "Couldn't reach the server. Please try again."
}
