package ai.midavel.chat.client.shared.nav.settings.devices

/**
 * One row in the settings → devices list.
 *
 * `isPrimary = true` marks the primary device. `isCurrent = true` is the row
 * for the local device.
 *
 * `label` is the display name and may be `null`.
 *
 * `createdAtMs` is the enrollment timestamp, or `null` when unknown.
 */
public data class DeviceRow(
    val deviceId: String,
    val label: String?,
    val isPrimary: Boolean,
    val isCurrent: Boolean,
    val createdAtMs: Long?,
)
