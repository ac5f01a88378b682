/*
 * Wraps a downloaded attachment with equality and hashing by media id, content type and byte
 * contents, never printing the bytes.
 */
package ai.midavel.chat.client.shared.nav.chat

/** Plaintext bytes of a downloaded attachment; the bytes are copied on construction. */
class DownloadedAttachment(
    val mediaId: String,
    val contentType: String,
    bytes: ByteArray,
) {
    /**
     * Later writes to the caller's array cannot alter this copy.
     */
    val bytes: ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownloadedAttachment) return false
        return mediaId == other.mediaId &&
            contentType == other.contentType &&
            bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int {
        var result = mediaId.hashCode()
        result = 31 * result + contentType.hashCode()
        result = 31 * result + bytes.contentHashCode()
        return result
    }

    /**
     * Omits the id, type and bytes entirely.
     */
    override fun toString(): String = "DownloadedAttachment(redacted=true)"
}
