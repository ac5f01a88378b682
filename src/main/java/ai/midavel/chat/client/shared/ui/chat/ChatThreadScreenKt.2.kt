package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.nav.chat.AttachmentExportResult
import ai.midavel.chat.client.shared.nav.chat.AttachmentUiState
import ai.midavel.chat.client.shared.nav.chat.DownloadedAttachment
import ai.midavel.chat.client.shared.nav.chat.MediaDownloadUiState
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatModal
import ai.midavel.chat.uikit.components.ChatModalSize
import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Composes bubble plaintext with a short media label when [ChatMessage.mediaRef] is present. */
internal fun bubbleTextFor(
    message: ChatMessage,
    isDownloadingAttachment: Boolean,
): String? {
    // Messages without media keep their plaintext unchanged.
    val mediaRef = message.mediaRef ?: return message.plaintext
    val mediaLabel =
        when {
            // Voice is checked before the download flag so a downloading voice note gets its own
            // label. Swapping these branches would show the generic downloading label for voice
            // notes.
            isVoiceMediaContentType(mediaRef.contentType) ->
                if (isDownloadingAttachment) mediaVoiceNoteDownloadingLabel() else mediaVoiceNoteReadyLabel()
            isDownloadingAttachment -> mediaAttachmentDownloadingLabel()
            else -> mediaAttachmentReadyLabel()
        }
    // A blank body shows only the label. Otherwise a blank line separates them, so "hi" becomes
    // "hi\n\n" plus the label.
    return if (message.plaintext.isBlank()) mediaLabel else "${message.plaintext}\n\n$mediaLabel"
}

/**
 * Any pending send text retires the persisted draft, whatever that text contains.
 */
internal fun shouldRetirePersistedDraftOnSendIdle(pendingSendText: String?): Boolean = pendingSendText != null

internal fun mediaPreviewFallbackText(attachment: DownloadedAttachment): String =
    if (isVoiceMediaContentType(attachment.contentType)) mediaPreviewFallbackVoiceNoteReadyText() else mediaPreviewFallbackAttachmentReadyText()

/**
 * Status hint (if any) for the current attachment state. Returns null when no strip should show.
 */
internal fun attachmentStatusText(state: AttachmentUiState): String? =
    when (state) {
        // Error shows no status strip, just like Idle.
        AttachmentUiState.Idle -> null
        is AttachmentUiState.Error -> null
        is AttachmentUiState.Uploading -> attachmentUploadingStatusText()
        is AttachmentUiState.Ready -> if (isVoiceMediaContentType(state.contentType)) attachmentReadyVoiceNoteStatusText() else attachmentReadyGenericStatusText()
    }

internal fun mediaPreviewFallbackVoiceNoteReadyText(): String = "Voice note ready"

internal fun mediaPreviewFallbackAttachmentReadyText(): String = "Attachment preview ready"

internal fun attachmentUploadingStatusText(): String = "Preparing attachment..."

internal fun attachmentReadyVoiceNoteStatusText(): String = "Voice note ready"

internal fun attachmentReadyGenericStatusText(): String = "Attachment ready"

internal fun mediaExportToastText(
    action: MediaExportAction,
    result: AttachmentExportResult,
): String? =
    when (result) {
        // These inner whens cover every MediaExportAction. A new action needs a case in both
        // Completed and Cancelled.
        AttachmentExportResult.Completed ->
            when (action) {
                MediaExportAction.Play -> mediaExportToastVoiceNotePlayingText()
                MediaExportAction.Open -> mediaExportToastAttachmentOpenedText()
                MediaExportAction.Save -> mediaExportToastAttachmentSavedText()
            }
        AttachmentExportResult.Cancelled ->
            when (action) {
                MediaExportAction.Play -> mediaExportToastPlaybackCancelledText()
                MediaExportAction.Open -> mediaExportToastOpenCancelledText()
                MediaExportAction.Save -> mediaExportToastSaveCancelledText()
            }
        is AttachmentExportResult.Failed -> result.message
    }

internal fun mediaExportToastVoiceNotePlayingText(): String = "Voice note playing"

internal fun mediaExportToastAttachmentOpenedText(): String = "Attachment opened"

internal fun mediaExportToastAttachmentSavedText(): String = "Attachment saved"

internal fun mediaExportToastPlaybackCancelledText(): String = "Playback cancelled"

internal fun mediaExportToastOpenCancelledText(): String = "Open cancelled"

internal fun mediaExportToastSaveCancelledText(): String = "Save cancelled"

private suspend fun showMediaExportToast(
    toastHostState: ChatToastHostState,
    action: MediaExportAction,
    result: AttachmentExportResult,
) {
    // When the text is null, no toast is shown.
    val text = mediaExportToastText(action, result) ?: return
    // The toast style depends only on the result, and the action only changes the wording.
    val variant =
        when (result) {
            AttachmentExportResult.Completed -> ChatToastVariant.Success
            AttachmentExportResult.Cancelled -> ChatToastVariant.Info
            is AttachmentExportResult.Failed -> ChatToastVariant.Error
        }
    toastHostState.show(ChatToastMessage(variant = variant, text = text))
}

@Composable
private fun MediaPreviewModal(
    readyState: MediaDownloadUiState.Ready?,
    actionInFlight: MediaExportAction?,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    onSave: () -> Unit,
) {
    // The modal is open exactly while a ready download state is present. Passing null closes it.
    ChatModal(
        isOpen = readyState != null,
        onDismissRequest = onDismiss,
        title = mediaPreviewModalTitle(),
        size = ChatModalSize.Md,
    ) {
        // This repeats the isOpen condition so readyState is smart-cast to non-null inside the
        // content.
        if (readyState != null) {
            val isVoiceNote = isVoiceMediaContentType(readyState.attachment.contentType)
            AttachmentPreview(attachment = readyState.attachment)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            ) {
                if (isVoiceNote) {
                    // Every button is disabled while any export is in flight, so only one Play,
                    // Open or Save runs at a time. Only the button matching actionInFlight shows a
                    // spinner.
                    ChatButton(
                        onClick = onPlay,
                        variant = ChatButtonVariant.Primary,
                        isEnabled = actionInFlight == null,
                        isLoading = actionInFlight == MediaExportAction.Play,
                    ) {
                        Text(mediaPreviewModalPlayButtonText())
                    }
                }
                // Open is the primary button unless Play already is, so the modal always has
                // exactly one primary button.
                ChatButton(
                    onClick = onOpen,
                    variant = if (isVoiceNote) ChatButtonVariant.Secondary else ChatButtonVariant.Primary,
                    isEnabled = actionInFlight == null,
                    isLoading = actionInFlight == MediaExportAction.Open,
                ) {
                    Text(mediaPreviewModalOpenButtonText())
                }
                ChatButton(
                    onClick = onSave,
                    variant = ChatButtonVariant.Secondary,
                    isEnabled = actionInFlight == null,
                    isLoading = actionInFlight == MediaExportAction.Save,
                ) {
                    Text(mediaPreviewModalSaveButtonText())
                }
                ChatButton(
                    onClick = onDismiss,
                    variant = ChatButtonVariant.Ghost,
                    isEnabled = actionInFlight == null,
                ) {
                    Text(mediaPreviewModalDismissButtonText())
                }
            }
        }
    }
}
