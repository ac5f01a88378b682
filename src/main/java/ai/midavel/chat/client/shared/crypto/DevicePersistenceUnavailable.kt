package ai.midavel.chat.client.shared.crypto

/**
 * Thrown from [NoopPersistedDeviceStore.save] so callers see a clear
 * diagnostic when `save` is invoked while the Noop binding is active.
 */
public class DevicePersistenceUnavailable(
    deviceId: String,
) : IllegalStateException(
        "PersistedDeviceStore.save called while the Noop binding is " +
            "active (deviceId=$deviceId). The F-mls-device." +
            "persistence slice has not yet landed the Rust+UDL " +
            "Device serialisation extension required by " +
            "SecureStorePersistedDeviceStore. See docs/progress/" +
            "mls-device-persistence.md.",
    )
