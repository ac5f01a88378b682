/*
 * Shows an info-variant toast on the held host each time the suspend invoke runs, with its text
 * taken from messageDeletedConfirmationToastText, which is called with no arguments.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant

private class ChatThreadScreenDeletedToast(
  private val toastHostState: ChatToastHostState,
) {
  public suspend inline operator fun invoke() {
    toastHostState.show(ChatToastMessage(ChatToastVariant.Info,
        messageDeletedConfirmationToastText()))
  }
}
