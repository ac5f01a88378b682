package ai.midavel.chat.client.shared.crypto

/**
 * Write-through / read-back abstraction over the secure-storage device
 * slot. [SecureStorePersistedDeviceStore] is the default impl.
 */
interface PersistedDeviceStore {
    suspend fun save(deviceId: String, signingMaterial: ByteArray)

    /**
     * Returns null when nothing has been saved for this deviceId.
     */
    suspend fun load(deviceId: String): ByteArray?

    suspend fun clear(deviceId: String)
}
