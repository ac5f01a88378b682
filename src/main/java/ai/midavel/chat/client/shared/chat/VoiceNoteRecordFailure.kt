package ai.midavel.chat.client.shared.chat

/**
 * Why a capture did not complete.
 *
 * [userMessage] is fixed wording for this category, without recorder content
 * or platform error text. [retryable] tells the UI whether to offer another
 * attempt.
 */
enum class VoiceNoteRecordFailure(
    /** Fixed wording for this terminal category. */
    internal val userMessage: String,
    /** True when offering a fresh capture is sensible. */
    internal val retryable: Boolean,
) {
    /** This platform has no capture backend. */
    Unavailable("Voice-note recording is not available on this platform yet", retryable = false),

    /** Microphone access was denied. */
    PermissionDenied("Microphone permission is required to record a voice note", retryable = false),

    /** The recording could not be completed; another take may succeed. */
    EncodingFailed("Voice-note recording failed", retryable = true),
}
