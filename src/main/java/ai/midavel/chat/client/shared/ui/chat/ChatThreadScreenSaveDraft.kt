/*
 * Passes the plaintext of the captured ChatMessage to component.saveDraft each time the suspend
 * invoke is called, so it saves whatever text that message held when captured.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent

internal class ChatThreadScreenSaveDraft(
  private val component: ChatThreadComponent,
  private val activeMessage: ChatMessage,
) {
  public suspend inline operator fun invoke() {
    component.saveDraft(activeMessage.plaintext)
  }
}
