/*
 * Shows an info toast whose text is built from the number of pasted characters.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showPasteDetectedToast(
    toastHostState: ChatToastHostState,
    pastedChars: Int,
) {
    // The count only feeds the text helper; the variant is always Info.
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = pasteDetectedToastText(pastedChars),
        ),
    )
}
