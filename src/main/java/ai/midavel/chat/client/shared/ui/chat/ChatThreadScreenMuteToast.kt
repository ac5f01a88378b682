/*
 * Shows an info-variant toast on the held host when the suspend invoke runs. Its text comes from
 * conversationMuteToggleToastText, which is called with null because no state is captured.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

private class ChatThreadScreenMuteToast(
  private val toastHostState: ChatToastHostState,
) {
  public suspend inline operator fun invoke() {
    toastHostState.show(ChatToastMessage(ChatToastVariant.Info,
        conversationMuteToggleToastText(null)))
  }
}
