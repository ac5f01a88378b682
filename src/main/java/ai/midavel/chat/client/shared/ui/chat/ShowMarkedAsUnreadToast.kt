/*
 * Shows an Info-variant toast whose text is markedAsUnreadToastText(), needing only the host that
 * displays it.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal suspend fun showMarkedAsUnreadToast(toastHostState: ChatToastHostState) {
    // The caller stays suspended for as long as the host's show call does.
    toastHostState.show(
        ChatToastMessage(
            variant = ChatToastVariant.Info,
            text = markedAsUnreadToastText(),
        ),
    )
}
