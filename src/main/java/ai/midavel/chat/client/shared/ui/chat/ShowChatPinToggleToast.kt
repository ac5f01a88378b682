/*
 * Shows an Info-variant toast whose text comes from chatListPinToggleToastText, given the
 * nextPinned value passed in by the caller.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showChatPinToggleToast(
    toastHostState: ChatToastHostState,
    nextPinned: Boolean,
) {
    // The caller stays suspended for as long as this show call does.
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = chatListPinToggleToastText(nextPinned = nextPinned),
        ),
    )
}
