package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.uikit.components.ChatToastHostState

import androidx.compose.runtime.MutableState

internal suspend fun saveAttachmentMediaExport(
    component: ChatThreadComponent,
    toastHostState: ChatToastHostState,
    mediaExportAction: MutableState<MediaExportAction?>,
) {
    // The finally clears the in-progress marker even when saving or the toast throws or the
    // coroutine is cancelled.
    mediaExportAction.value = MediaExportAction.Save
    try {
        val result = component.saveDownloadedAttachment()
        // The interface lets the export return null, and then there is no result to report.
        result?.let { showMediaExportToast(toastHostState, MediaExportAction.Save, it) }
    } finally {
        mediaExportAction.value = null
    }
}
