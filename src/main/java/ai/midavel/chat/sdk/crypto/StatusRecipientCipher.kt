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
