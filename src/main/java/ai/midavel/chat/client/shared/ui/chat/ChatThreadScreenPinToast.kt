/*
 * Shows an info-variant toast on the held toast host, with its text taken from
 * chatListPinToggleToastText for the captured target flag, each time the suspend invoke runs.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

private class ChatThreadScreenPinToast(
  private val toastHostState: ChatToastHostState,
  private val target: Boolean,
) {
  public suspend inline operator fun invoke() {
    toastHostState.show(ChatToastMessage(ChatToastVariant.Info,
        chatListPinToggleToastText(target)))
  }
}
