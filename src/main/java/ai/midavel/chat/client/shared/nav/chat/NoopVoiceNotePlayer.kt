package ai.midavel.chat.client.shared.nav.chat

/** Player that reports voice-note playback as unavailable. */
object NoopVoiceNotePlayer : VoiceNotePlayer {
    /**
     * This always returns Failed. The attachment passed in is ignored.
     */
    override suspend fun play(attachment: DownloadedAttachment): AttachmentExportResult =
        AttachmentExportResult.Failed(
            "Voice-note playback unavailable on this device",
            false,
        )
}
