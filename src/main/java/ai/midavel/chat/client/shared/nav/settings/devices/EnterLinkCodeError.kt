package ai.midavel.chat.client.shared.nav.settings.devices

/**
 * Typed error for [DevicesSettingsComponent.completeLink].
 *
 *  - [InvalidFormat] — the entered link code is malformed.
 *  - [LinkCodeExpired] — the link code has expired.
 *  - [DeviceOwnerMismatch] — the device belongs to a different owner.
 *  - [NetworkOrServer] — any other failure.
 */
public enum class EnterLinkCodeError {
    /**
     * Adding an entry forces every exhaustive when over this enum to handle it.
     */
    InvalidFormat,
    LinkCodeExpired,
    DeviceOwnerMismatch,
    NetworkOrServer,
}
