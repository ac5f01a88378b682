package ai.midavel.chat.client.shared.chat

/**
 * Stand-in [GroupKeyStore] that performs no cryptography: "encryption" is a plain UTF-8
 * conversion of the text and "decryption" decodes the bytes back.
 */
public class InMemoryGroupKeyStore : GroupKeyStore {
    /**
     * conversationId is ignored, so decrypt(encrypt(s)) returns s under any conversation.
     */
    override suspend fun encrypt(conversationId: String, plaintext: String): ByteArray =
        plaintext.encodeToByteArray()

    override suspend fun decrypt(conversationId: String, ciphertext: ByteArray): String =
        ciphertext.decodeToString()
}
