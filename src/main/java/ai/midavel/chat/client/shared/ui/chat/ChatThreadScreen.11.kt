package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.AttachmentKind
import ai.midavel.chat.uikit.components.ChatBottomSheet
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// --- Compose bar -----------------------------------------------------------
//
// The emoji picker selection is appended to whatever the user already typed.

private fun composeBarEmojiSelected(
    onDraftChange: (String) -> Unit,
    draft: String,
    emoji: String,
) {
    // The combined text goes back through onDraftChange and is not stored here, so the caller's
    // draft state stays the only owner of the text.
    onDraftChange(appendEmojiToDraft(draft, emoji))
}

// --- Attachment sheet ------------------------------------------------------
//
// A bottom sheet of three rows (Photo / Document / Camera); each row reports
// its attachment kind through `onPick`.

@Composable
private fun AttachmentSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onPick: (AttachmentKind) -> Unit,
) {
    ChatBottomSheet(
        visible = visible,
        onDismiss = onDismiss,
        title = attachmentSheetTitle(),
    ) {
        // Picking a row only calls onPick and never onDismiss, so the caller decides whether the
        // sheet closes after a pick.
        AttachmentRow(
            label = attachmentSheetPhotoLabel(),
            glyph = attachmentSheetPhotoGlyph(),
            onClick = { onPick(AttachmentKind.Photo) },
        )
        AttachmentRow(
            label = attachmentSheetDocumentLabel(),
            glyph = attachmentSheetDocumentGlyph(),
            onClick = { onPick(AttachmentKind.Document) },
        )
        AttachmentRow(
            label = attachmentSheetCameraLabel(),
            glyph = attachmentSheetCameraGlyph(),
            onClick = { onPick(AttachmentKind.Camera) },
        )
    }
}

@Composable
private fun AttachmentRow(
    label: String,
    glyph: String,
    onClick: () -> Unit,
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = MidavelChat.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(MidavelChat.spacing.md),
    ) {
        // The glyph is plain text drawn in a larger style than the label, so it reads as the row's
        // icon.
        Text(
            text = glyph,
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.titleMedium,
        )
        Text(
            text = label,
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.bodyLarge,
        )
    }
}

// --- Media attachment label accessors -------------------------------------
//
// English labels for attachment download states and the media preview modal.

internal fun mediaAttachmentReadyLabel(): String = "Attachment ready to download"

/**
 * Each download state has an attachment variant and a voice-note variant.
 */
internal fun mediaAttachmentDownloadingLabel(): String = "Downloading attachment..."

internal fun mediaVoiceNoteReadyLabel(): String = "Voice note ready to download"

internal fun mediaVoiceNoteDownloadingLabel(): String = "Downloading voice note..."

internal fun mediaPreviewModalTitle(): String = "Attachment"

internal fun mediaPreviewModalPlayButtonLabel(): String = "Play"

internal fun mediaPreviewModalOpenButtonLabel(): String = "Open"

internal fun mediaPreviewModalSaveButtonLabel(): String = "Save"

internal fun mediaPreviewModalDismissButtonLabel(): String = "Dismiss"
