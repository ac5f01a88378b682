package ai.midavel.chat.client.shared.chat

/**
 * Group encryption used by the chat client. Every operation is keyed by the
 * *exact* [conversationId] the caller already has — this interface never
 * derives a key id of its own.
 */
interface GroupKeyStore {
    /**
     * Attempts to encrypt [plaintext] for [conversationId]. Returns the raw
     * ciphertext bytes when the group state has been established, or `null`
     * when there is no established group state for this conversation yet.
     */
    suspend fun encrypt(conversationId: String, plaintext: String): ByteArray?

    /**
     * Attempts to decrypt [ciphertext] for [conversationId]. Returns the
     * plaintext string when the group state has been established, or `null`
     * when there is no established group state for this conversation yet.
     */
    suspend fun decrypt(conversationId: String, ciphertext: ByteArray): String?
}
