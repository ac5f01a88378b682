package ai.midavel.chat.sdk.crypto

import ai.midavel.chat.crypto.mls.MlsCoreException

/**
 * Seals and opens status payloads with a recipient secret.
 */
interface StatusRecipientCipher {
  /**
   * The no-op cipher fails with IllegalStateException, not the declared MlsCoreException.
   */
  @Throws(MlsCoreException::class)
  fun seal(
    secret: ByteArray,
    plaintext: ByteArray,
    associatedData: ByteArray,
  ): ByteArray

  @Throws(MlsCoreException::class)
  fun open(
    secret: ByteArray,
    ciphertextEnvelope: ByteArray,
    associatedData: ByteArray,
  ): ByteArray
}

/** AEAD tag length in bytes. */
public const val STATUS_AEAD_TAG_BYTES: Int = 16

/** AEAD nonce length in bytes. */
public const val STATUS_AEAD_NONCE_BYTES: Int = 12

/** Smallest legal ciphertext (envelope) length: nonce + 0-length
 * plaintext + tag. */
public const val STATUS_AEAD_MIN_ENVELOPE_BYTES: Int =
    STATUS_AEAD_NONCE_BYTES + STATUS_AEAD_TAG_BYTES

/** Required length for the per-recipient status-recipient secret. */
public const val STATUS_AEAD_KEY_BYTES: Int = 32

/**
 * Reason string for an envelope that fails AEAD verification on open.
 */
public const val STATUS_RECIPIENT_CIPHER_AEAD_FAILED: String =
    "F-mls-group-state.aead-seal: AEAD verification failed"

/**
 * Reason string for the iOS target, where [StatusRecipientCipher] is not
 * available because the UniFFI Kotlin bindings are JVM-only.
 */
public const val STATUS_RECIPIENT_CIPHER_PLATFORM_PENDING_IOS: String =
    "F-mls-group-state.aead-seal.platform-pending (iOS): StatusRecipientCipher is " +
        "not available on iOS yet. The UniFFI Kotlin generator emits JVM-only " +
        "bindings (JNA-backed); iOS will consume a Swift binding generated from " +
        "`crypto/mls-core-ffi/src/mls_core.udl` in a future slice. Override the " +
        "Koin StatusRecipientCipher binding in the iOS platformModule with a " +
        "dev-only stub until then."
