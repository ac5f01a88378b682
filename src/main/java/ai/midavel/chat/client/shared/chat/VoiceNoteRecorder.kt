package ai.midavel.chat.client.shared.chat

/**
 * Records one voice note from the platform capture device.
 *
 * `record()` suspends until capture terminates and returns its outcome as a
 * [VoiceNoteRecordResult].
 */
interface VoiceNoteRecorder {
    /**
     * A `when` over the sealed result must handle Completed, Cancelled and Failed.
     */
    suspend fun record(): VoiceNoteRecordResult
}
