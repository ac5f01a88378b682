package ai.midavel.chat.client.shared.chat

/**
 * The outcome of a [VoiceNoteRecorder.record] call. Every terminal state of a
 * capture is a value rather than a thrown exception.
 */
sealed interface VoiceNoteRecordResult {
    /** A finished, encoded take. */
    data class Completed(val recording: RecordedVoiceNote) : VoiceNoteRecordResult

    /** The capture was abandoned before it produced anything. */
    data object Cancelled : VoiceNoteRecordResult

    /** Capture could not complete; [reason] says why. */
    data class Failed(val reason: VoiceNoteRecordFailure) : VoiceNoteRecordResult
}
