package ai.midavel.chat.client.shared.crypto

/**
 * No-op [PersistedDeviceStore]. Returns `null` from `load`, fails
 * `save` with a [DevicePersistenceUnavailable] throw so callers fail
 * closed with a clear diagnostic, and treats `clear` as a quiet no-op.
 */
public class NoopPersistedDeviceStore : PersistedDeviceStore {
    /**
     * Throwing keeps callers from assuming the material was stored.
     */
    override suspend fun save(deviceId: String, signingMaterial: ByteArray) {
        throw DevicePersistenceUnavailable(deviceId)
    }

    /**
     * Always null, so DefaultSessionDeviceProvider.current() returns null.
     */
    override suspend fun load(deviceId: String): ByteArray? = null

    override suspend fun clear(deviceId: String) = Unit
}
