/*
 * Shows an Info-variant toast whose text comes from chatListArchiveToggleToastText, given the
 * nextArchived value passed in by the caller.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showChatArchiveToggleToast(
    toastHostState: ChatToastHostState,
    nextArchived: Boolean,
) {
    // Must run in a coroutine because the host's show call is suspending.
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = chatListArchiveToggleToastText(nextArchived = nextArchived),
        ),
    )
}
