/*
 * Draws the storage card from the component's StorageUiState: idle offers a danger button,
 * clearing shows a label, cleared and error show the outcome with an acknowledge button, and error
 * adds a retry when it is retryable. The confirmation dialog is local state; confirming launches
 * confirmClearChatData, and retry launches retryClearChatData, which calls the same clearChatData.
 * Label texts come from the small functions at the end.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.storage.StorageSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.storage.StorageUiState
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatCard
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * Storage card: "Clear chat data" wipes the local conversations and drafts after a confirmation;
 * the outcome stays on the card until it is acknowledged.
 */
@Composable
fun StorageSectionUi(
    component: StorageSettingsComponent,
    modifier: Modifier = Modifier,
) {
    // Recomposes whenever the component's state flow emits; which branch below is shown depends
    // only on this value.
    val state by component.state.collectAsState()
    // Clears run in this scope, so a call still in progress is cancelled when the card leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Kept in this card, not in the component; plain remember means an open dialog is not restored
    // after the host is recreated.
    var confirmClear by remember { mutableStateOf(false) }

    ChatCard(modifier = modifier.fillMaxWidth()) {
        Text(
            text = storageSectionTitle(),
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.titleMedium,
        )
        Spacer(Modifier.height(MidavelChat.spacing.sm))

        // Copied into s so the Error branch can smart-cast and read message and isRetryable, which
        // a delegated property does not allow.
        when (val s = state) {
            is StorageUiState.Idle -> {
                Text(
                    text = storageClearDescription(),
                    color = MidavelChat.colors.textMuted,
                    style = MidavelChat.typography.bodySmall,
                )
                Spacer(Modifier.height(MidavelChat.spacing.sm))
                // Only opens the dialog; nothing is cleared until the dialog is confirmed.
                ChatButton(
                    onClick = { confirmClear = true },
                    variant = ChatButtonVariant.Danger,
                ) { Text(storageClearButtonLabel()) }
            }

            is StorageUiState.Clearing -> Text(
                text = storageClearingLabel(),
                color = MidavelChat.colors.textMuted,
                style = MidavelChat.typography.bodyMedium,
            )

            is StorageUiState.Cleared -> {
                Text(
                    text = storageClearedLabel(),
                    color = MidavelChat.colors.text,
                    style = MidavelChat.typography.bodyMedium,
                )
                Spacer(Modifier.height(MidavelChat.spacing.sm))
                // acknowledgeStorage is called during composition, and its result is the click
                // handler.
                ChatButton(
                    onClick = acknowledgeStorage(component),
                    variant = ChatButtonVariant.Secondary,
                ) { Text(storageAcknowledgeLabel()) }
            }

            is StorageUiState.Error -> {
                Text(
                    text = s.message,
                    color = MidavelChat.colors.danger,
                    style = MidavelChat.typography.bodyMedium,
                )
                Spacer(Modifier.height(MidavelChat.spacing.sm))
                // When the error is not retryable, only the acknowledge button remains.
                if (s.isRetryable) {
                    ChatButton(
                        onClick = { scope.launch { retryClearChatData(component) } },
                        variant = ChatButtonVariant.Secondary,
                    ) { Text(storageRetryButtonLabel()) }
                }
                TextButton(onClick = acknowledgeStorage(component)) { Text(storageAcknowledgeLabel()) }
            }
        }
    }

    // The dialog sits outside the card and stays open even if the state leaves Idle while it is
    // shown.
    if (confirmClear) {
        // Confirming closes the dialog first, then starts the clear; the card's next content comes
        // from whatever state the component then emits.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClear = false
                        scope.launch { confirmClearChatData(component) }
                    },
                ) { Text(storageClearButtonLabel()) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text(storageCancelLabel()) }
            },
            title = { Text(storageClearConfirmTitle()) },
            text = { Text(storageClearDescription()) },
        )
    }
}

/**
 * Fixed English strings; the dialog's confirm button reuses the clear label and its text reuses
 * the description.
 */
internal fun storageSectionTitle(): String = "Storage"

internal fun storageClearDescription(): String =
    "Removes every chat and draft stored on this device."

internal fun storageClearButtonLabel(): String = "Clear chat data"

internal fun storageClearConfirmTitle(): String = "Clear chat data?"

internal fun storageClearingLabel(): String = "Clearing…"

internal fun storageClearedLabel(): String = "Chat data cleared"

internal fun storageAcknowledgeLabel(): String = "OK"

internal fun storageRetryButtonLabel(): String = "Retry"

internal fun storageCancelLabel(): String = "Cancel"
