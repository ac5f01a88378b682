package ai.midavel.chat.client.shared.nav.chat

/** Plays a downloaded voice note. */
interface VoiceNotePlayer {
    /**
     * This reports its outcome with the same AttachmentExportResult type the exporter uses.
     */
    suspend fun play(attachment: DownloadedAttachment): AttachmentExportResult
}
