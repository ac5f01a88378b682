package ai.midavel.chat.sdk.crypto

/**
 * Bridges MLS group state to status recipient-secret derivation; see
 * [NoopMlsGroupSession] for the current placeholder.
 */
interface MlsGroupSession {
  /**
   * Derives the recipient secret for a status addressed to
   * [recipientDeviceId] within [conversationId].
   */
  suspend fun deriveStatusRecipientSecret(
    conversationId: String,
    recipientDeviceId: String,
    statusId: String,
  ): ByteArray
}
