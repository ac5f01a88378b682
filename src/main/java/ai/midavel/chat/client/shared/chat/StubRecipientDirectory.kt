package ai.midavel.chat.client.shared.chat

/**
 * Default directory: the single [PLACEHOLDER_PEER] device, left out when it
 * equals `excludeSelf`.
 */
class StubRecipientDirectory : RecipientDirectory {
    /**
     * conversationId is ignored; yields an empty list when excludeSelf is the placeholder id.
     */
    override suspend fun devicesFor(conversationId: String, excludeSelf: String): List<String> =
        listOf(PLACEHOLDER_PEER).filterNot { it == excludeSelf }

    private companion object {
        const val PLACEHOLDER_PEER = "peer-device-id"
    }
}
