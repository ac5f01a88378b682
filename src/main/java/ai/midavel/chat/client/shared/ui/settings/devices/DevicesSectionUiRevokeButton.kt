/*
 * Draws a Revoke button for one device row. A click starts the revoke for the row's device ID in
 * the composition scope, clears the pending-revoke state and queues an info toast on the toast
 * scope. The handler is remembered, so recompositions reuse it until a key changes.
 */
package ai.midavel.chat.client.shared.ui.settings.devices

import ai.midavel.chat.client.shared.nav.settings.devices.DeviceRow
import ai.midavel.chat.client.shared.nav.settings.devices.DevicesSettingsComponent
import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DevicesSectionUiRevokeButton(
    private val composeScope: CoroutineScope,
    private val component: DevicesSettingsComponent,
    private val pendingRevokeRow: DeviceRow,
    private val toastScope: CoroutineScope,
    private val toastHostState: ChatToastHostState,
    private val pendingRevoke: MutableState<DeviceRow?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The pending-revoke state holder is deliberately not a key of the remembered click handler.
        val onClick: () -> Unit = remember(composeScope, component, pendingRevokeRow, toastScope, toastHostState) {
            {
                composeScope.launch {
                    component.revoke(pendingRevokeRow.deviceId)
                }
                // Runs right after the revoke is launched, not after it finishes, so the pending
                // row clears at once.
                pendingRevoke.value = null
                // The toast is queued without waiting for the revoke, so it does not reflect
                // whether the revoke succeeded.
                toastScope.launch {
                    toastHostState.show(
                        ChatToastMessage(variant = ChatToastVariant.Info, text = deviceRevokedToastText()),
                    )
                }
            }
        }
        TextButton(
            onClick = onClick,
            content = { Text("Revoke") },
        )
    }
}
