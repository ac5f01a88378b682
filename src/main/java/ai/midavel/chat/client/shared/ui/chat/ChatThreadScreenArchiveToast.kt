/*
 * Shows an info-variant toast on the held toast host, with its text taken from
 * chatListArchiveToggleToastText for the captured target flag, each time the suspend invoke runs.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

private class ChatThreadScreenArchiveToast(
  private val toastHostState: ChatToastHostState,
  private val target: Boolean,
) {
  public suspend inline operator fun invoke() {
    toastHostState.show(ChatToastMessage(ChatToastVariant.Info,
        chatListArchiveToggleToastText(target)))
  }
}
