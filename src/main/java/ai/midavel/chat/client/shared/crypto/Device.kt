package ai.midavel.chat.client.shared.crypto

import ai.midavel.chat.crypto.mls.MlsCoreException

/**
 * Per-device crypto surface for outbound MLS operations.
 *
 * Methods are `suspend` because the underlying implementation may
 * dispatch asynchronously.
 */
public interface Device {
    /**
     * Generate a fresh MLS KeyPackage bundle.
     */
    @Throws(MlsCoreException::class)
    public suspend fun createKeyPackage(): KeyPackage

    /**
     * Identity public-key bytes.
     */
    public val identityPublicKey: ByteArray

    /**
     * Signature public-key bytes.
     */
    public val signaturePublicKey: ByteArray

    /**
     * Raw private signing-key bytes of this device.
     */
    public suspend fun signingKeyBytes(): ByteArray
}
