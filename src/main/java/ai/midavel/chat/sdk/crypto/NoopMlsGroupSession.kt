/*
 * deriveStatusRecipientSecret checks its three ids in a fixed order, then throws
 * IllegalStateException carrying DEFERRAL_MESSAGE. No ByteArray is ever returned, so callers must
 * handle the exception rather than a result.
 */
package ai.midavel.chat.sdk.crypto

/**
 * Fail-closed [MlsGroupSession]. `deriveStatusRecipientSecret` validates its
 * arguments and then throws [DEFERRAL_MESSAGE]; it never invents secret material.
 */
class NoopMlsGroupSession : MlsGroupSession {
  override suspend fun deriveStatusRecipientSecret(
    conversationId: String,
    recipientDeviceId: String,
    statusId: String,
  ): ByteArray {
    // The first blank argument decides the message: with conversationId and statusId both blank,
    // only conversationId is named.
    require(conversationId.isNotBlank()) { "conversationId must not be blank" }
    require(recipientDeviceId.isNotBlank()) { "recipientDeviceId must not be blank" }
    require(statusId.isNotBlank()) { "statusId must not be blank" }
    // Reached only when all three ids are non-blank; error throws IllegalStateException.
    error(DEFERRAL_MESSAGE)
  }

  companion object {
    /**
     * A compile-time constant, so callers can match the exception message exactly.
     */
    const val DEFERRAL_MESSAGE =
      "F-mls-group-state.bindgen-pending: MlsGroupSession is not yet wired to the " +
        "UniFFI `derive_status_recipient_secret` binding. Two prerequisites are " +
        "outstanding: (1) MLS group creation/join must be projected into the Kotlin " +
        "tree so a real Group handle is available, and (2) an AEAD sealing primitive " +
        "must be exposed (either through the FFI or via a KMP-portable crypto " +
        "dependency in commonMain). See `docs/progress/mls-group-state-bindgen.md` " +
        "for the exact wiring."
  }
}
