/*
 * Fallback exporter that answers every save or open with a Failed result instead of touching the
 * attachment.
 */
package ai.midavel.chat.client.shared.nav.chat

/** Exporter that reports open and save as unavailable. */
object NoopDownloadedAttachmentExporter : DownloadedAttachmentExporter {
    /**
     * Ignores the attachment; the same fixed message returns on each call.
     */
    override suspend fun save(attachment: DownloadedAttachment): AttachmentExportResult =
        AttachmentExportResult.Failed(
            "Attachment save unavailable on this device",
            false,
        )

    override suspend fun open(attachment: DownloadedAttachment): AttachmentExportResult =
        AttachmentExportResult.Failed(
            "Attachment open unavailable on this device",
            false,
        )
}
