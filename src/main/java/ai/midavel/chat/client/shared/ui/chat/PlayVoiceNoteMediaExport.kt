package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.uikit.components.ChatToastHostState

import androidx.compose.runtime.MutableState

internal suspend fun playVoiceNoteMediaExport(
    component: ChatThreadComponent,
    toastHostState: ChatToastHostState,
    mediaExportAction: MutableState<MediaExportAction?>,
) {
    mediaExportAction.value = MediaExportAction.Play
    // The finally clears the in-progress marker even when playback or the toast throws or the
    // coroutine is cancelled.
    try {
        val result = component.playDownloadedVoiceNote()
        // The interface lets the export return null, and then there is no result to report.
        result?.let { showMediaExportToast(toastHostState, MediaExportAction.Play, it) }
    } finally {
        mediaExportAction.value = null
    }
}
