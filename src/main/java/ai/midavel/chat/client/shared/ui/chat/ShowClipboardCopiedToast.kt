/*
 * Shows an info toast through the given host after a message's text is copied.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showClipboardCopiedToast(toastHostState: ChatToastHostState) {
    // The kind is fixed to MessageText, so this toast only ever reports message text copies.
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = clipboardCopiedToastText(ClipboardCopyKind.MessageText),
        ),
    )
}
