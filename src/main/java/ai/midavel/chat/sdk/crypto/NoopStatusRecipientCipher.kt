/*
 * A stateless singleton whose seal and open both throw IllegalStateException through error without
 * reading any argument.
 */
package ai.midavel.chat.sdk.crypto

/**
 * Fail-closed [StatusRecipientCipher]: both [seal] and [open] throw.
 */
object NoopStatusRecipientCipher : StatusRecipientCipher {
  /**
   * Unlike the other fail-closed classes, no argument is validated, so even empty arrays reach
   * error.
   */
  override fun seal(
    secret: ByteArray,
    plaintext: ByteArray,
    associatedData: ByteArray,
  ): ByteArray {
    error(
      "F-mls-group-state.aead-seal.platform-pending: NoopStatusRecipientCipher cannot seal. " +
        "Wait for the iOS Swift binding slice or override the AppModule binding.",
    )
  }

  override fun open(
    secret: ByteArray,
    ciphertextEnvelope: ByteArray,
    associatedData: ByteArray,
  ): ByteArray {
    // The message differs from seal's only in its verb, so it shows which operation failed.
    error(
      "F-mls-group-state.aead-seal.platform-pending: NoopStatusRecipientCipher cannot open. " +
        "Wait for the iOS Swift binding slice or override the AppModule binding.",
    )
  }
}
