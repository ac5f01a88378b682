package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.uikit.components.ChatToastHostState

import androidx.compose.runtime.MutableState

private suspend fun playVoiceNoteMediaExport(
    component: ChatThreadComponent,
    toastHostState: ChatToastHostState,
    mediaExportAction: MutableState<MediaExportAction?>,
) {
    mediaExportAction.value = MediaExportAction.Play
    // The finally clears the in-progress marker even when playback or the toast throws or the
    // coroutine is cancelled.
    try {
        val result = component.playDownloadedVoiceNote()
        toastHostState.showMediaExportToast(MediaExportAction.Play, result)
    } finally {
        mediaExportAction.value = null
    }
}
