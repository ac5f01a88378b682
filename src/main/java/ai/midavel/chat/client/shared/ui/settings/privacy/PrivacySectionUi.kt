/*
 * Renders the privacy settings card and forwards every user action to a PrivacySettingsComponent.
 * The component's state flow is the only source of what is shown: it picks between a loading
 * caption, an error with an optional retry, or the full ready panel. Toggles, unblock and reset
 * each start a coroutine that calls a suspend method on the component, and the screen changes only
 * when the component emits a new state. A confirm dialog guards the reset, and a toast host
 * layered over the card reports a reset that returned normally. The public string helpers supply
 * every caption, and private row composables lay out the toggles and the blocked list.
 */
package ai.midavel.chat.client.shared.ui.settings.privacy

import ai.midavel.chat.client.shared.nav.settings.privacy.PrivacySettingsComponent
import ai.midavel.chat.client.shared.nav.settings.privacy.PrivacyUiState
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * Settings → Privacy panel:
 *  - Blocked users, each with an unblock button.
 *  - Keep-archived-on-inbound toggle.
 *  - Send-read-receipts toggle.
 *  - Hide-chat-list-previews toggle.
 *  - Reset-to-defaults button behind a confirm dialog.
 *
 * Reads [PrivacySettingsComponent.state], refreshes it on first composition and
 * reports the reset through a toast.
 */
@Composable
fun PrivacySectionUi(
    component: PrivacySettingsComponent,
    modifier: Modifier = Modifier,
) {
    // Collecting the flow as Compose state recomposes the card on every new emission, so each
    // branch below reflects the latest state the component published.
    val state by component.state.collectAsState()
    // This scope is tied to this composition, so an unblock, toggle, retry or reset still running
    // is cancelled when the section leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    val toastHost = rememberChatToastHostState()
    // The toast runs in this second scope rather than as a child of the reset coroutine, so the
    // reset coroutine can finish without waiting for the toast to be shown and dismissed.
    val toastScope = rememberCoroutineScope()

    // Keyed on Unit, so refresh runs once each time the section enters composition, not on every
    // recomposition; leaving and returning triggers a fresh load.
    LaunchedEffect(Unit) { component.refresh() }

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        ChatCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = privacySectionTitle(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(MidavelChat.spacing.sm))
            // Copying the delegated state into a local lets the branches smart-cast it to Loading,
            // Error or Ready, since a delegated property can't be smart-cast directly.
            when (val current = state) {
                is PrivacyUiState.Loading -> {
                    Text(
                        text = privacyLoadingLabel(),
                        color = MidavelChat.colors.textMuted,
                        style = MidavelChat.typography.bodyMedium,
                    )
                }
                is PrivacyUiState.Error -> {
                    Text(
                        text = current.message,
                        color = MidavelChat.colors.danger,
                        style = MidavelChat.typography.bodyMedium,
                    )
                    // A non-retryable error shows only its message; the retry button appears only
                    // when the state allows it, and it reruns the same refresh as the first load.
                    if (current.isRetryable) {
                        Spacer(modifier = Modifier.height(MidavelChat.spacing.sm))
                        ChatButton(
                            onClick = { coroutineScope.launch { component.refresh() } },
                            variant = ChatButtonVariant.Secondary,
                        ) {
                            Text(privacyRetryButtonLabel())
                        }
                    }
                }
                is PrivacyUiState.Ready -> {
                    // An empty list shows a caption instead of an empty column, so the section
                    // never renders a blank gap above the divider.
                    if (current.blockedUserIds.isEmpty()) {
                        Text(
                            text = privacyBlockedUsersEmptyStateLabel(),
                            color = MidavelChat.colors.textMuted,
                            style = MidavelChat.typography.bodyMedium,
                        )
                    } else {
                        // Unblocking does not remove the row here; the row goes away only once the
                        // component emits a Ready state whose list no longer holds that id.
                        BlockedUserList(
                            blockedUserIds = current.blockedUserIds,
                            onUnblock = { id ->
                                coroutineScope.launch { component.unblock(id) }
                            },
                        )
                    }
                    Spacer(modifier = Modifier.height(MidavelChat.spacing.md))
                    HorizontalDivider(color = MidavelChat.colors.border)
                    Spacer(modifier = Modifier.height(MidavelChat.spacing.md))
                    // Each switch shows the value from the current Ready state, and the callback
                    // only asks the component to change it, so a flip shows on screen only after
                    // the component emits the updated state.
                    KeepArchivedToggleRow(
                        enabled = current.keepArchivedOnInbound,
                        onToggle = { enabled ->
                            coroutineScope.launch { component.setKeepArchivedOnInbound(enabled) }
                        },
                    )
                    Spacer(modifier = Modifier.height(MidavelChat.spacing.md))
                    ReadReceiptsToggleRow(
                        enabled = current.sendReadReceipts,
                        onToggle = { enabled ->
                            coroutineScope.launch { component.setSendReadReceipts(enabled) }
                        },
                    )
                    Spacer(modifier = Modifier.height(MidavelChat.spacing.md))
                    HideChatListPreviewsToggleRow(
                        enabled = current.hideChatListPreviews,
                        onToggle = { enabled ->
                            coroutineScope.launch { component.setHideChatListPreviews(enabled) }
                        },
                    )
                    Spacer(modifier = Modifier.height(MidavelChat.spacing.md))
                    HorizontalDivider(color = MidavelChat.colors.border)
                    Spacer(modifier = Modifier.height(MidavelChat.spacing.md))
                    // Because this flag is remembered inside the Ready branch, leaving Ready, for
                    // example when a refresh passes through Loading, discards it, and the dialog
                    // returns closed.
                    val resetDialogVisible = remember { mutableStateOf(false) }
                    ChatButton(
                        onClick = { resetDialogVisible.value = true },
                        variant = ChatButtonVariant.Secondary,
                    ) {
                        Text(privacyResetButtonLabel())
                    }
                    // The dialog exists only while the flag is true; tapping outside, Cancel or
                    // Reset all set it back to false.
                    if (resetDialogVisible.value) {
                        AlertDialog(
                            onDismissRequest = { resetDialogVisible.value = false },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        coroutineScope.launch {
                                            // The toast is launched only after the reset returns
                                            // normally. If reset throws, this coroutine ends and
                                            // no toast is shown. The dialog is closed right after
                                            // the launch, before reset finishes.
                                            component.resetAllPreferences()
                                            // Reached only after resetAllPreferences returns, so a
                                            // reset that throws or is cancelled shows no toast.
                                            toastScope.launch {
                                                showPreferencesResetToast(toastHost)
                                            }
                                        }
                                        resetDialogVisible.value = false
                                    },
                                ) { Text(privacyResetConfirmButtonLabel()) }
                            },
                            dismissButton = {
                                TextButton(onClick = { resetDialogVisible.value = false }) {
                                    Text(privacyResetDialogCancelLabel())
                                }
                            },
                            title = { Text(privacyResetConfirmTitle()) },
                            text = { Text(privacyResetConfirmBody()) },
                        )
                    }
                }
            }
        }
        // Declared after the card inside the Box, so the toast draws on top of the card and sits
        // at the bottom centre.
        ChatToastHost(
            state = toastHost,
            modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter),
        )
    }
}

/**
 * Toast text shown after the privacy preferences were reset.
 */
fun privacyPreferencesResetToastText(): String = "Privacy preferences reset"

// --- Pure helpers.

/**
 * Section header.
 */
fun privacySectionTitle(): String = "Privacy"

/**
 * Loading-state caption.
 */
fun privacyLoadingLabel(): String = "Loading blocked users…"

/**
 * "Retry" button caption.
 */
fun privacyRetryButtonLabel(): String = "Retry"

/**
 * Empty-state caption for the blocked-users list.
 */
fun privacyBlockedUsersEmptyStateLabel(): String = "No blocked users"

/**
 * "Reset privacy preferences" button caption.
 */
fun privacyResetButtonLabel(): String = "Reset privacy preferences"

/**
 * Reset-confirm dialog title.
 */
fun privacyResetConfirmTitle(): String = "Reset privacy preferences?"

/**
 * Reset-confirm dialog body.
 */
fun privacyResetConfirmBody(): String =
    "This restores every privacy toggle on this device to its default. " +
        "Your blocked-users list (when supported) is NOT touched."

/**
 * Reset-confirm dialog primary button caption.
 */
fun privacyResetConfirmButtonLabel(): String = "Reset"

/**
 * Reset-confirm dialog dismiss caption.
 */
fun privacyResetDialogCancelLabel(): String = "Cancel"

/**
 * Hide chat-list previews toggle row title.
 */
fun privacyHideChatListPreviewsToggleTitle(): String = "Hide chat list previews"

/**
 * Hide chat-list previews toggle row body.
 */
fun privacyHideChatListPreviewsToggleBody(): String =
    "When on, chats show \"Tap to read\" instead of the latest message. " +
        "Helps hide content from anyone glancing at your screen."

/**
 * Send read receipts toggle row title.
 */
fun privacySendReadReceiptsToggleTitle(): String = "Send read receipts"

/**
 * Send read receipts toggle row body.
 */
fun privacySendReadReceiptsToggleBody(): String =
    "When off, peers don't see when you read their messages. " +
        "Your own unread badge still clears when you open the chat."

/**
 * Keep chats archived toggle row title.
 */
fun privacyKeepChatsArchivedToggleTitle(): String = "Keep chats archived"

/**
 * Keep chats archived toggle row body.
 */
fun privacyKeepChatsArchivedToggleBody(): String =
    "Archived chats stay archived when a new message arrives. " +
        "Turn this on to keep sensitive chats hidden on shared devices."

/**
 * "Unblock" button caption on each row of the blocked-users list.
 */
fun privacyUnblockButtonLabel(): String = "Unblock"

// --- Private @Composable children.

@Composable
private fun HideChatListPreviewsToggleRow(
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // Unlike the other two toggle rows, this one sets no gap between the text column and the
    // switch and no spacer between title and body.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 gives the text column all width the switch does not need, so the switch stays
        // at the right edge and long body text wraps.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = privacyHideChatListPreviewsToggleTitle(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.bodyMedium,
            )
            Text(
                text = privacyHideChatListPreviewsToggleBody(),
                color = MidavelChat.colors.textMuted,
                style = MidavelChat.typography.bodySmall,
            )
        }
        // A controlled switch: it shows the value passed in and reports the requested new value
        // through onToggle without changing anything itself.
        Switch(
            checked = enabled,
            onCheckedChange = onToggle,
        )
    }
}

/**
 * Lays out the read-receipts title and explanation beside a switch that shows enabled and passes
 * the requested value to onToggle; the row spacing keeps a medium gap before the switch and a
 * small one between title and body.
 */
@Composable
private fun ReadReceiptsToggleRow(
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = privacySendReadReceiptsToggleTitle(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
            Text(
                text = privacySendReadReceiptsToggleBody(),
                color = MidavelChat.colors.textMuted,
                style = MidavelChat.typography.bodySmall,
            )
        }
        Switch(
            checked = enabled,
            onCheckedChange = onToggle,
        )
    }
}

/**
 * Same layout as the read-receipts row, for keeping archived chats archived when new messages
 * arrive; the switch mirrors enabled and reports the requested value to onToggle.
 */
@Composable
private fun KeepArchivedToggleRow(
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = privacyKeepChatsArchivedToggleTitle(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
            Text(
                text = privacyKeepChatsArchivedToggleBody(),
                color = MidavelChat.colors.textMuted,
                style = MidavelChat.typography.bodySmall,
            )
        }
        Switch(
            checked = enabled,
            onCheckedChange = onToggle,
        )
    }
}

/**
 * Stacks one row per blocked user id, each with its own unblock button, and passes the tapped id
 * to onUnblock; the caller handles the empty case, so an empty list renders nothing.
 */
@Composable
private fun BlockedUserList(
    blockedUserIds: List<String>,
    onUnblock: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The spacer goes only before rows after the first, so spacing falls only between rows:
        // three ids give two spacers and one id gives none.
        blockedUserIds.forEachIndexed { index, userId ->
            if (index > 0) Spacer(modifier = Modifier.height(MidavelChat.spacing.sm))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
            ) {
                // A single line with weight 1 keeps a long id from pushing the unblock button out
                // of the row; the text is cut to fit the remaining width.
                Text(
                    text = userId,
                    color = MidavelChat.colors.text,
                    style = MidavelChat.typography.bodyMedium,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Each button captures the userId of its own row, so tapping it unblocks that user
                // and no other.
                ChatButton(
                    onClick = { onUnblock(userId) },
                    variant = ChatButtonVariant.Secondary,
                ) {
                    Text(privacyUnblockButtonLabel())
                }
            }
        }
    }
}
