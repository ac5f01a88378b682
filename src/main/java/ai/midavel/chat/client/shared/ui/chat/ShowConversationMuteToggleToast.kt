/*
 * Shows an Info-variant toast for a conversation mute toggle; unlike the archive and pin toasts,
 * it takes no new state.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showConversationMuteToggleToast(
    toastHostState: ChatToastHostState,
) {
    // The text helper is always given null here, so the wording cannot vary with the mute state.
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = conversationMuteToggleToastText(null),
        ),
    )
}
