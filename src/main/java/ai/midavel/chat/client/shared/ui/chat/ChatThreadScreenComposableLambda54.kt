/*
 * Holds the arguments for one composable call: a title, an onSelect taking Any?, send and
 * attachment state, draft and placeholder text, seven action callbacks and two change ints. Each
 * time it is invoked with a Composer and an int, it replays them into chatThreadScreenLambda54,
 * appending those two values at the end.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.AttachmentUiState
import ai.midavel.chat.client.shared.nav.chat.SendState
import androidx.compose.runtime.Composer

private class ChatThreadScreenComposableLambda54(
  private val title: String,
  private val onSelect: (Any?) -> Unit,
  private val sendState: SendState,
  private val attachmentState: AttachmentUiState,
  private val draftText: String,
  private val placeholder: String,
  private val onSend: () -> Unit,
  private val onAttach: () -> Unit,
  private val onRemoveAttachment: () -> Unit,
  private val onVoice: () -> Unit,
  private val onCancel: () -> Unit,
  private val onEmoji: () -> Unit,
  private val onTyping: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Everything is passed by position. The seven () -> Unit callbacks sit side by side, and title,
   * draftText and placeholder are all Strings, so reordering any of them compiles silently yet
   * feeds the wrong value.
   */
  override fun invoke(composer: Composer, revision: Int) {
    chatThreadScreenLambda54(
        title,
        onSelect,
        sendState,
        attachmentState,
        draftText,
        placeholder,
        onSend,
        onAttach,
        onRemoveAttachment,
        onVoice,
        onCancel,
        onEmoji,
        onTyping,
        changed,
        changed1,
        composer,
        revision,
        )
  }
}
