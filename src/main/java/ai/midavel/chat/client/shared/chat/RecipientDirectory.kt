package ai.midavel.chat.client.shared.chat

/**
 * Resolves "who do we encrypt to" for a conversation. The host
 * serves the source of truth; the shared client owns the call shape
 * but not the storage.
 */
interface RecipientDirectory {
    /**
     * Return every device id that should be encrypted to as part of
     * [conversationId]'s send set. [excludeSelf] identifies the
     * caller's own entry so the host can filter it out.
     */
    suspend fun devicesFor(
        conversationId: String,
        excludeSelf: String,
    ): List<String>
}
