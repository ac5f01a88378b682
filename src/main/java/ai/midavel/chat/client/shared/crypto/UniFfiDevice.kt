package ai.midavel.chat.client.shared.crypto

import ai.midavel.chat.crypto.mls.KeyPackageWire
import ai.midavel.chat.crypto.mls.MlsCoreException
import ai.midavel.chat.crypto.mls.Device as FfiDevice

/**
 * Internal wrapper binding the UniFfi-generated
 * [FfiDevice][ai.midavel.chat.crypto.mls.Device] instance to the shared
 * [Device] interface.
 *
 * - `signaturePublicKey` is lazy: it calls the FFI once per instance,
 *   caches the byte array, and returns the cached copy thereafter.
 * - `createKeyPackage` delegates to the FFI's `createKeyPackage()`.
 * - `signingKeyBytes` applies no caching — the bytes are surfaced raw
 *   from the FFI layer.
 */
internal class UniFfiDevice(
    private val ffi: FfiDevice,
    private val identity: String,
) : Device {
    /**
     * Computed on first access and reused; callers share the same array, so mutating it changes
     * later reads.
     */
    override val signaturePublicKey: ByteArray by lazy { ffi.signaturePublicKey() }

    /**
     * Identity public key — the textual identity encoded as bytes,
     * computed once per instance.
     */
    override val identityPublicKey: ByteArray by lazy { identity.encodeToByteArray() }

    /**
     * MlsCoreException from the FFI propagates unwrapped here, unlike signingKeyBytes, which
     * converts it.
     */
    @Throws(MlsCoreException::class)
    override suspend fun createKeyPackage(): KeyPackage {
        val wire: KeyPackageWire = ffi.createKeyPackage()
        // Only the bytes and keyPackageRef are carried over from the wire form.
        return KeyPackage(wire.bytes, wire.keyPackageRef)
    }

    override suspend fun signingKeyBytes(): ByteArray =
        try {
            // Key material is returned straight from the FFI handle without
            // being cached in the shared layer.
            ffi.signingKeyBytes()
        } catch (e: MlsCoreException) {
            // Rethrown as IllegalStateException with the original kept as the cause.
            throw IllegalStateException("MLS Device.signingKeyBytes failed", e)
        }
}
