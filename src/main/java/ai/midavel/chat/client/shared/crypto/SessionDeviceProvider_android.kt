package ai.midavel.chat.client.shared.crypto

import ai.midavel.chat.crypto.mls.MlsCoreException
import ai.midavel.chat.crypto.mls.defaultCipherSuitePolicy
import ai.midavel.chat.sdk.crypto.MlsDeviceRef
import ai.midavel.chat.sdk.crypto.mlsDeviceRefFromUniFfi
import ai.midavel.chat.crypto.mls.Device as FfiDevice

/**
 * Rebuild an [MlsDeviceRef] from persisted signing-material bytes using the
 * **same** UniFfi `fromSigningKey` restore as [UniFfiDeviceFactory.restoreDevice],
 * without going through Koin.
 */
internal suspend fun restoreMlsDeviceRefFromPersistedBytes(
    identity: String,
    signingMaterial: ByteArray,
): MlsDeviceRef {
    // The checks match UniFfiDeviceFactory.restoreDevice, so both restore paths reject the same
    // inputs before calling the FFI.
    require(identity.isNotBlank()) { "identity must be non-blank" }
    require(signingMaterial.isNotEmpty()) { "signingMaterial must be non-empty" }
    // Surface FFI restore failures as IllegalStateException.
    val ffi =
        try {
            FfiDevice.fromSigningKey(identity, defaultCipherSuitePolicy(), signingMaterial)
        } catch (e: MlsCoreException) {
            // The message names fromSigningKey, unlike the one in restoreDevice; the
            // MlsCoreException stays attached as the cause.
            throw IllegalStateException("MLS Device.fromSigningKey failed", e)
        }

    return mlsDeviceRefFromUniFfi(ffi)
}
