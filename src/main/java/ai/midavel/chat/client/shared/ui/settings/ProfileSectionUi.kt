/*
 * Shows the profile settings card from the component's state, refreshed when the section enters
 * composition. In the Ready state it shows the user and device ids, a display-name field edited
 * locally until Save, a button to request or cancel account deletion, and Sign out. Account
 * deletion and sign-out first set a local flag, which opens a confirmation dialog, and only the
 * dialog's confirm button launches the suspend call. Copying the device id and a confirmed save
 * show toasts from a host drawn over the card.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.profile.ProfileSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.profile.ProfileUiState
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatCard
import ai.midavel.chat.uikit.components.ChatTextField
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.launch

/**
 * Profile card: my user and device ids (the device id can be copied), the display name with a
 * Save button, account deletion (request, or cancel a pending one) and Sign out. Deleting the
 * account and signing out each ask for confirmation first.
 */
@Composable
fun ProfileSectionUi(
    component: ProfileSettingsComponent,
    modifier: Modifier = Modifier,
) {
    // This is the same StateFlow the Save handler reads directly through component.state.value
    // after the write.
    val state by component.state.collectAsState()
    val scope = rememberCoroutineScope()
    val toastHostState = rememberChatToastHostState()
    // The clipboard is read from the composition local now and used later inside the Copy click
    // handler.
    val clipboardManager = LocalClipboardManager.current
    // Both dialog flags live in remember, so they survive recomposition but go back to false
    // whenever the section leaves composition.
    var confirmDeletion by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }

    // Keyed on Unit, so the profile is loaded once each time the section enters composition.
    LaunchedEffect(Unit) { refreshProfileSettings(component) }

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        ChatCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = profileSectionTitle(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.titleMedium,
            )
            Spacer(Modifier.height(MidavelChat.spacing.sm))

            // The when uses the local s for smart casts; the click handlers inside each branch
            // capture this s, not the latest state.
            when (val s = state) {
                is ProfileUiState.Loading -> Text(
                    text = profileLoadingLabel(),
                    color = MidavelChat.colors.textMuted,
                    style = MidavelChat.typography.bodyMedium,
                )

                is ProfileUiState.Error -> {
                    Text(
                        text = s.message,
                        color = MidavelChat.colors.danger,
                        style = MidavelChat.typography.bodyMedium,
                    )
                    // A failed deletion request ends here as a non-retryable error, so Reload is
                    // offered for every error: it is the only way back to the profile.
                    Spacer(Modifier.height(MidavelChat.spacing.sm))
                    ChatButton(
                        onClick = { scope.launch { refreshProfileSettings(component) } },
                        variant = ChatButtonVariant.Secondary,
                    ) { Text(profileReloadButtonLabel()) }
                }

                is ProfileUiState.Ready -> {
                    // The user id is display-only; only the device id has a Copy button.
                    ProfileIdRow(label = profileUserIdLabel(), value = s.userId)
                    Spacer(Modifier.height(MidavelChat.spacing.xs))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ProfileIdRow(
                            label = profileDeviceIdLabel(),
                            value = s.deviceId,
                            modifier = Modifier.weight(1f),
                        )
                        // The clipboard is written right away on the main thread. Only the toast
                        // needs a coroutine, and the copied text is the deviceId from the Ready
                        // state of this composition.
                        TextButton(
                            onClick = {
                                clipboardManager.setText(AnnotatedString(s.deviceId))
                                scope.launch { showDeviceIdCopiedToast(toastHostState) }
                            },
                        ) { Text(profileCopyButtonLabel()) }
                    }
                    Spacer(Modifier.height(MidavelChat.spacing.md))

                    // Re-seeded whenever the stored name changes, e.g. after a refresh.
                    var draft by remember(s.displayName) { mutableStateOf(s.displayName.orEmpty()) }
                    // Typing changes only draft; nothing reaches the component until Save. Because
                    // the remember above is keyed on displayName, a new stored name arriving
                    // mid-edit replaces what the user typed.
                    ChatTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        label = profileDisplayNameLabel(),
                        placeholder = profileDisplayNamePlaceholder(),
                    )
                    Spacer(Modifier.height(MidavelChat.spacing.sm))
                    // Save is never disabled, so an unchanged or blank draft is still sent.
                    ChatButton(
                        onClick = {
                            val name = draft.trim()
                            scope.launch {
                                // The name passed here is already trimmed, so surrounding spaces
                                // are never stored.
                                setProfileDisplayName(component, name)
                                // setDisplayName rolls the state back on a failed write, so the
                                // toast shows only when the state holds the new name.
                                val after = component.state.value
                                // A blank draft trims to "", and ifEmpty turns it into null for
                                // the comparison. For example, the draft "  Night Owl " saves
                                // "Night Owl" and shows the toast if displayName is "Night Owl",
                                // while "   " shows it if displayName is null. Saving a name that
                                // is already stored also shows the toast.
                                if (after is ProfileUiState.Ready && after.displayName == name.ifEmpty { null }) {
                                    showDisplayNameSavedToast(toastHostState)
                                }
                            }
                        },
                        variant = ChatButtonVariant.Secondary,
                    ) { Text(profileSaveDisplayNameLabel()) }
                    Spacer(Modifier.height(MidavelChat.spacing.md))

                    // A pending deletion is recognised only by a non-null timestamp; the timestamp
                    // itself is never shown.
                    if (s.deletionRequestedAtMs != null) {
                        Text(
                            text = profileDeletionPendingLabel(),
                            color = MidavelChat.colors.warning,
                            style = MidavelChat.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(MidavelChat.spacing.sm))
                        // Cancelling a pending deletion runs immediately, with no confirmation
                        // dialog, unlike requesting one.
                        ChatButton(
                            onClick = { scope.launch { cancelProfileDeletion(component) } },
                            variant = ChatButtonVariant.Secondary,
                        ) { Text(profileCancelDeletionLabel()) }
                    } else {
                        // This only opens the confirmation dialog; the deletion request is sent
                        // only from the dialog's confirm action.
                        ChatButton(
                            onClick = { confirmDeletion = true },
                            variant = ChatButtonVariant.Danger,
                        ) { Text(profileRequestDeletionLabel()) }
                    }
                    Spacer(Modifier.height(MidavelChat.spacing.sm))
                    ChatButton(
                        onClick = { confirmSignOut = true },
                        variant = ChatButtonVariant.Secondary,
                    ) { Text(profileSignOutLabel()) }
                }
            }
        }

        // The dialogs are inside the Box but outside the card, so they can show whatever state the
        // card is in.
        if (confirmDeletion) {
            // onConfirm clears the flag before launching, so the dialog closes at once instead of
            // staying open for the whole suspend call.
            ProfileConfirmDialog(
                title = profileRequestDeletionConfirmTitle(),
                body = profileRequestDeletionConfirmBody(),
                confirmLabel = profileRequestDeletionLabel(),
                onConfirm = {
                    confirmDeletion = false
                    scope.launch { requestProfileDeletion(component) }
                },
                onDismiss = { confirmDeletion = false },
            )
        }
        // Built the same way as the deletion dialog: clear the flag, then launch the sign-out.
        if (confirmSignOut) {
            ProfileConfirmDialog(
                title = profileSignOutConfirmTitle(),
                body = profileSignOutConfirmBody(),
                confirmLabel = profileSignOutLabel(),
                onConfirm = {
                    confirmSignOut = false
                    scope.launch { signOutProfile(component) }
                },
                onDismiss = { confirmSignOut = false },
            )
        }

        // Last child of the Box, so toasts draw over both the card and its bottom edge.
        ChatToastHost(state = toastHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Shows a label in small muted text above the value in monospace; the caller's modifier goes on
 * the Column so the device-id row can take the Row's remaining width.
 */
@Composable
private fun ProfileIdRow(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        Text(
            text = label,
            color = MidavelChat.colors.textMuted,
            style = MidavelChat.typography.labelSmall,
        )
        Text(
            text = value,
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * A tap outside the dialog, the back action and the Cancel button all call onDismiss; only the
 * confirm button calls onConfirm, so closing the dialog any other way runs no action.
 */
@Composable
private fun ProfileConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // No dialog state is kept here: it stays visible while the caller's flag is true, and closes
    // only when a callback clears that flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(profileDialogCancelLabel()) } },
        title = { Text(title) },
        text = { Text(body) },
    )
}

/**
 * Toast text after the device id is copied to the clipboard.
 */
internal fun deviceIdCopiedToastText(): String = "Device ID copied"

internal fun displayNameSavedToastText(): String = "Display name saved"

internal fun profileSectionTitle(): String = "Profile"

internal fun profileLoadingLabel(): String = "Loading profile…"

internal fun profileReloadButtonLabel(): String = "Reload"

internal fun profileUserIdLabel(): String = "User ID"

/**
 * Labels the device id row, which unlike the user id row has a Copy button next to it.
 */
internal fun profileDeviceIdLabel(): String = "This device's ID"

internal fun profileCopyButtonLabel(): String = "Copy"

internal fun profileDisplayNameLabel(): String = "Display name"

internal fun profileDisplayNamePlaceholder(): String = "Your name"

internal fun profileSaveDisplayNameLabel(): String = "Save"

internal fun profileDeletionPendingLabel(): String = "Account deletion requested"

internal fun profileCancelDeletionLabel(): String = "Cancel deletion"

/**
 * Used both on the Danger button and as the confirm button of the deletion dialog, so changing it
 * renames both.
 */
internal fun profileRequestDeletionLabel(): String = "Delete account"

internal fun profileRequestDeletionConfirmTitle(): String = "Delete account?"

/**
 * This body text promises a way to cancel; that is the Cancel deletion button, shown while
 * deletionRequestedAtMs is set.
 */
internal fun profileRequestDeletionConfirmBody(): String =
    "Your account will be scheduled for deletion. You can cancel the request here."

/**
 * Used on the card's Sign out button and on the sign-out dialog's confirm button.
 */
internal fun profileSignOutLabel(): String = "Sign out"

internal fun profileSignOutConfirmTitle(): String = "Sign out?"

internal fun profileSignOutConfirmBody(): String =
    "Chats and drafts on this device will be removed."

/**
 * One Cancel label shared by both confirmation dialogs.
 */
internal fun profileDialogCancelLabel(): String = "Cancel"
