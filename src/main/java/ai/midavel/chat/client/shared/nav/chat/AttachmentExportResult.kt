/*
 * Outcome of exporting an attachment: done, cancelled, or failed with a retry hint.
 */
package ai.midavel.chat.client.shared.nav.chat

public sealed interface AttachmentExportResult {
    public data object Completed : AttachmentExportResult

    public data object Cancelled : AttachmentExportResult

    public data class Failed(val message: String, val isRetryable: Boolean) : AttachmentExportResult
}
