/*
 * Shows an Info toast after a chat rename, with text chosen from the conversation kind and whether
 * a title was set.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showChatRenameToast(
    toastHostState: ChatToastHostState,
    conversation: Conversation?,
    normalised: String?,
) {
    // A null conversation passes a null kind, and a null normalised value makes titleSetAfterSave
    // false.
    val threadRenamed =
        chatThreadRenameToastText(
            kind = conversation?.kind,
            titleSetAfterSave = normalised != null,
        )
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = threadRenamed,
        ),
    )
}
