/*
 * Shows an Info toast after a message is unstarred; nothing about the message is passed to the
 * text.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showUnstarMessageToast(
    toastHostState: ChatToastHostState,
) {
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = unstarMessageToastText(),
        ),
    )
}
