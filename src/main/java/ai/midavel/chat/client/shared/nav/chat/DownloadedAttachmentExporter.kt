package ai.midavel.chat.client.shared.nav.chat

/** Platform surface that opens or saves downloaded attachments. */
interface DownloadedAttachmentExporter {
    /**
     * The outcome comes back as an AttachmentExportResult. The no-op implementation returns Failed
     * rather than throwing.
     */
    suspend fun save(attachment: DownloadedAttachment): AttachmentExportResult

    suspend fun open(attachment: DownloadedAttachment): AttachmentExportResult
}
