package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.uikit.components.ChatToastHostState

import androidx.compose.runtime.MutableState

internal suspend fun openAttachmentMediaExport(
    component: ChatThreadComponent,
    toastHostState: ChatToastHostState,
    mediaExportAction: MutableState<MediaExportAction?>,
) {
    // The finally clears the in-progress marker even when opening or the toast throws or the
    // coroutine is cancelled.
    mediaExportAction.value = MediaExportAction.Open
    try {
        val result = component.openDownloadedAttachment()
        // The interface lets the export return null, and then there is no result to report.
        result?.let { showMediaExportToast(toastHostState, MediaExportAction.Open, it) }
    } finally {
        mediaExportAction.value = null
    }
}
