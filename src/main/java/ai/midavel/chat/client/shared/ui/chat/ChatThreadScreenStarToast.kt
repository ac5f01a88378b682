/*
 * Shows an info-variant toast on the held toast host, with its text taken from
 * messageStarToggleToastText for nextStarred, the star value supplied at construction, each time
 * invoke runs.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

internal class ChatThreadScreenStarToast(
  private val toastHostState: ChatToastHostState,
  private val nextStarred: Boolean,
) {
  public suspend inline operator fun invoke() {
    toastHostState.show(ChatToastMessage(ChatToastVariant.Info,
        messageStarToggleToastText(nextStarred)))
  }
}
