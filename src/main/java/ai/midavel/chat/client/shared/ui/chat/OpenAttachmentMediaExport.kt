package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.uikit.components.ChatToastHostState

import androidx.compose.runtime.MutableState

private suspend fun openAttachmentMediaExport(
    component: ChatThreadComponent,
    toastHostState: ChatToastHostState,
    mediaExportAction: MutableState<MediaExportAction?>,
) {
    // The finally clears the in-progress marker even when opening or the toast throws or the
    // coroutine is cancelled.
    mediaExportAction.value = MediaExportAction.Open
    try {
        val result = component.openDownloadedAttachment()
        toastHostState.showMediaExportToast(MediaExportAction.Open, result)
    } finally {
        mediaExportAction.value = null
    }
}
