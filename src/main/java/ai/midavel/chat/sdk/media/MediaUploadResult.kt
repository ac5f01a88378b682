package ai.midavel.chat.sdk.media

/**
 * The result of a successful upload: the server-assigned object key and the hex
 * SHA-256 digest of the ciphertext bytes that were uploaded.
 */
data class MediaUploadResult(
    /** Server-assigned object key. */
    val objectKey: String,
    /** Hex SHA-256 of the uploaded ciphertext bytes. */
    val ciphertextSha256Hex: String,
)
