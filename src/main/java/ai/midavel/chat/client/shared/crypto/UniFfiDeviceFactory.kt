package ai.midavel.chat.client.shared.crypto

import ai.midavel.chat.crypto.mls.MlsCoreException
import ai.midavel.chat.crypto.mls.defaultCipherSuitePolicy
import ai.midavel.chat.crypto.mls.Device as FfiDevice

/**
 * Production [DeviceFactory] backed by the UniFfi-generated
 * [FfiDevice][ai.midavel.chat.crypto.mls.Device] class.
 *
 * The factory itself is stateless — every call constructs a fresh
 * FFI device and wraps it in a [UniFfiDevice].
 */
internal class UniFfiDeviceFactory : DeviceFactory {
    /**
     * Identity is not checked here, unlike restoreDevice; it goes straight to the FFI constructor.
     */
    override suspend fun createDevice(identity: String): Device {
        val ffi = FfiDevice(identity, defaultCipherSuitePolicy())
        return UniFfiDevice(ffi, identity)
    }

    override suspend fun restoreDevice(
        identity: String,
        signingMaterial: ByteArray,
    ): Device {
        // Inputs are checked before the FFI call, so bad input raises IllegalArgumentException,
        // not IllegalStateException.
        require(identity.isNotBlank()) { "identity must be non-blank" }
        require(signingMaterial.isNotEmpty()) { "signingMaterial must be non-empty" }
        // Surface FFI restore failures as IllegalStateException.
        val ffi =
            try {
                FfiDevice.fromSigningKey(identity, defaultCipherSuitePolicy(), signingMaterial)
            } catch (e: MlsCoreException) {
                throw IllegalStateException(
                    "MLS Device.restoreDevice failed for identity",
                    e,
                )
            }
        // The wrapper keeps the caller's identity, which later becomes identityPublicKey.
        return UniFfiDevice(ffi, identity)
    }
}
