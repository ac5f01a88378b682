package ai.midavel.chat.client.shared.nav.settings.devices

/**
 * Settings → devices UI state.
 *
 *   - [Loading]               — initial load.
 *   - [Ready]                 — steady state with the device list.
 *   - [LinkInProgress]        — existing device showing a link code.
 *   - [LinkExpired]           — the link code expired before it was used.
 *   - [LinkComplete]          — new device linked; carries the refreshed list.
 *   - [LinkCompletedAccepted] — link accepted without a device list to show.
 *   - [EnteringLinkCode]      — new device entering a link code.
 *   - [Error]                 — error state, optionally retryable.
 */
public sealed interface DevicesUiState {
    /** Initial / in-flight load. */
    public data object Loading : DevicesUiState

    /** Steady state with the current device list. */
    public data class Ready(
        val devices: List<DeviceRow>,
    ) : DevicesUiState

    /**
     * Existing device side — a link code has been generated. [expiresAtMs]
     * is when [linkCode] stops being valid; [baseDevices] is the device list
     * at the time linking started.
     */
    public data class LinkInProgress(
        val linkCode: String,
        val expiresAtMs: Long,
        val baseDevices: List<DeviceRow>,
    ) : DevicesUiState

    /** The link code expired without the new device completing the pairing. */
    public data object LinkExpired : DevicesUiState

    /**
     * New device side — linking succeeded. [newDevice] is the linked device
     * and [refreshedDevices] the updated device list.
     */
    public data class LinkComplete(
        val newDevice: DeviceRow,
        val refreshedDevices: List<DeviceRow>,
    ) : DevicesUiState

    /** Linking was accepted; shown separately from [LinkComplete]. */
    public data object LinkCompletedAccepted : DevicesUiState

    /**
     * New device side — input prompt for
     * [DevicesSettingsComponent.completeLink]. [submitting] is set while a
     * submit is in flight, [error] holds the last submit error (if any) and
     * [baseDevices] is the device list captured when the prompt was opened.
     */
    public data class EnteringLinkCode(
        val submitting: Boolean,
        val error: EnterLinkCodeError?,
        val baseDevices: List<DeviceRow>,
    ) : DevicesUiState

    /**
     * Error state. [isRetryable] tells whether the failed action can be
     * retried.
     */
    public data class Error(
        val message: String,
        val isRetryable: Boolean,
    ) : DevicesUiState
}
