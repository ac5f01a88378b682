package ai.midavel.chat.client.shared.chat

/**
 * One captured voice note: encoded audio bytes, their [contentType], the
 * [durationMs] and an optional amplitude [waveform].
 *
 * The bytes are copied on the way in and out. [toString] is redacted so it
 * never prints the audio bytes or waveform. [equals] / [hashCode] are
 * structural.
 */
class RecordedVoiceNote(
    bytes: ByteArray,
    val contentType: String,
    val durationMs: Long,
    val waveform: List<Float> = emptyList(),
) {
    /**
     * Copied so later changes to the caller's array cannot alter this note.
     */
    private val storedBytes: ByteArray = bytes.copyOf()

    /**
     * Every read returns a fresh copy, so callers cannot mutate the stored audio.
     */
    val bytes: ByteArray get() = storedBytes.copyOf()

    /**
     * Compares array contents; plain array equality would only match the same instance.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is RecordedVoiceNote &&
                storedBytes.contentEquals(other.storedBytes) &&
                contentType == other.contentType &&
                durationMs == other.durationMs &&
                waveform == other.waveform)

    /**
     * Content-based hash keeps equal notes hashing alike, as equals requires.
     */
    override fun hashCode(): Int {
        var result = storedBytes.contentHashCode()
        result = 31 * result + contentType.hashCode()
        result = 31 * result + durationMs.hashCode()
        result = 31 * result + waveform.hashCode()
        return result
    }

    override fun toString(): String = "RecordedVoiceNote(redacted=true)"
}
