/*
 * Shows an Info toast confirming a clipboard copy, using the MemberId text from
 * clipboardCopiedToastText; the toast host is its only input.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showMemberIdCopiedToast(
    toastHostState: ChatToastHostState,
) {
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = clipboardCopiedToastText(ClipboardCopyKind.MemberId),
        ),
    )
}
