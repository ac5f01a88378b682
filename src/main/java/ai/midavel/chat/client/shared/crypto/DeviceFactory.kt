package ai.midavel.chat.client.shared.crypto

/**
 * Factory that creates and restores [Device] instances.
 */
interface DeviceFactory {
    /**
     * Create a fresh MLS device for [identity].
     */
    suspend fun createDevice(identity: String): Device

    /**
     * Restore a previously-persisted device from [signingMaterial].
     */
    suspend fun restoreDevice(identity: String, signingMaterial: ByteArray): Device
}
