package ai.midavel.chat.client.shared.chat

/** Result of a successful attachment pick. */
data class PickedAttachment(
    /** Bytes the picker read. */
    val bytes: ByteArray,
    /** MIME type of [bytes] (e.g. `"image/jpeg"`). */
    val contentType: String,
) {
    /**
     * Compares bytes by content. The generated data-class equals would compare the array
     * references instead.
     */
    override fun equals(other: Any?): Boolean =
        other is PickedAttachment &&
            bytes.contentEquals(other.bytes) &&
            contentType == other.contentType

    /**
     * Uses the content hash of bytes so the result stays consistent with the content-based equals.
     */
    override fun hashCode(): Int =
        bytes.contentHashCode() * 31 + contentType.hashCode()
}
