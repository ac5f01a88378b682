package ai.midavel.chat.client.shared.nav.settings.devices

import kotlinx.coroutines.flow.StateFlow

/**
 * Settings → devices Component contract. All observable state is exposed
 * through [state]; mutations are suspend fns called from the Host's
 * coroutine scope.
 *
 *   - [refresh] — reloads the device list.
 *   - [startLink] — starts linking a new device from this (existing) device.
 *   - [openCompleteLinkDialog] / [cancelCompleteLink] — open and dismiss the
 *     link-code input on the new device.
 *   - [cancelLink] — cancels an in-progress link.
 *   - [completeLink] — submits a link code entered on the new device.
 */
public interface DevicesSettingsComponent {
    /**
     * StateFlow always holds a value, so a new collector gets the current state at once.
     */
    public val state: StateFlow<DevicesUiState>

    public suspend fun refresh()

    public suspend fun startLink()

    /**
     * Not suspend, so it can be called directly from UI code.
     */
    public fun openCompleteLinkDialog()

    public fun cancelCompleteLink()

    public fun cancelLink()

    /**
     * Returns Unit, so outcomes reach the caller through state.
     */
    public suspend fun completeLink(linkCode: String)

    /**
     * Revoke the device with [deviceId] from the settings → devices list.
     */
    public suspend fun revoke(deviceId: String)
}
