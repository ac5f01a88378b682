package ai.midavel.chat.client.shared.chat

/**
 * No-op default [VoiceNoteRecorder]. Always fails with
 * [VoiceNoteRecordFailure.Unavailable].
 */
object NoopVoiceNoteRecorder : VoiceNoteRecorder {
    /**
     * Returns a failure result instead of throwing, so callers need no special exception path.
     */
    override suspend fun record(): VoiceNoteRecordResult =
        VoiceNoteRecordResult.Failed(VoiceNoteRecordFailure.Unavailable)
}
