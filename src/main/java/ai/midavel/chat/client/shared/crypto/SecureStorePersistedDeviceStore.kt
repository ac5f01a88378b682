/*
 * Stores a device's signing material in SecureStore as an encoded string under a key built from
 * its device id. Save, load and clear all check the id the same way and use the same key scheme,
 * so an entry written by save is the one load reads and clear removes.
 */
package ai.midavel.chat.client.shared.crypto

import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.sdk.internal.decodeKeyMaterial
import ai.midavel.chat.sdk.internal.encodeKeyMaterial

/**
 * Default [PersistedDeviceStore] implementation backed by [SecureStore].
 *
 * Layout: `midavel.mls.device.<deviceId> -> base64(signingMaterial)`.
 */
class SecureStorePersistedDeviceStore(
    private val secureStore: SecureStore,
) : PersistedDeviceStore {
    override suspend fun save(
        deviceId: String,
        signingMaterial: ByteArray,
    ) {
        require(deviceId.isNotBlank()) { "deviceId must be non-blank" }
        // Empty material is refused before anything reaches SecureStore.
        require(signingMaterial.isNotEmpty()) { "signingMaterial must be non-empty" }
        secureStore.put(keyFor(deviceId), encodeKeyMaterial(signingMaterial))
    }

    override suspend fun load(deviceId: String): ByteArray? {
        require(deviceId.isNotBlank()) { "deviceId must be non-blank" }
        // A missing entry yields null instead of an exception, so callers can treat it as no
        // persisted device.
        val encoded = secureStore.get(keyFor(deviceId)) ?: return null
        return decodeKeyMaterial(encoded)
    }

    override suspend fun clear(deviceId: String) {
        require(deviceId.isNotBlank()) { "deviceId must be non-blank" }
        secureStore.remove(keyFor(deviceId))
    }

    /**
     * Example: deviceId "abc" maps to key "midavel.mls.device.abc".
     */
    private fun keyFor(deviceId: String): String = "$KEY_PREFIX$deviceId"

    private companion object {
        /**
         * Entries already written under an old prefix can no longer be loaded or cleared if this
         * prefix changes.
         */
        const val KEY_PREFIX: String = "midavel.mls.device."
    }
}
