package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

/**
 * Always shows an Info toast whose text depends on no argument.
 * Every call shows the same Info toast, because no details about the cleared chat are passed in.
 */
internal suspend fun showClearChatConfirmationToast(
    toastHostState: ChatToastHostState,
) {
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = clearChatConfirmationToastText(),
        ),
    )
}
