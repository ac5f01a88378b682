/*
 * Captures eleven UI values and callbacks plus three change ints, and acts as a (Composer, Int) ->
 * Unit function that forwards all of them to chatThreadScreenLambda0. The Composer and int it
 * receives are passed last.
 */
package ai.midavel.chat.client.shared.ui.chat

import androidx.compose.runtime.Composer

private class ChatThreadScreenComposableLambda0(
  private val text: String,
  private val subtitle: String,
  private val enabled: Boolean,
  private val onClick: () -> Unit,
  private val onLongClick: () -> Unit,
  private val onDismiss: () -> Unit,
  private val onRetry: () -> Unit,
  private val selected: Boolean,
  private val onReply: () -> Unit,
  private val onCopy: () -> Unit,
  private val onEdit: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
  private val changed2: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Arguments are matched by position, and seven callbacks share the type () -> Unit. Swapping any
   * two would still compile but wire the wrong action, so this order must mirror
   * chatThreadScreenLambda0's parameter list exactly.
   */
  override fun invoke(composer: Composer, revision: Int) {
    chatThreadScreenLambda0(
        text,
        subtitle,
        enabled,
        onClick,
        onLongClick,
        onDismiss,
        onRetry,
        selected,
        onReply,
        onCopy,
        onEdit,
        changed,
        changed1,
        changed2,
        composer,
        revision,
        )
  }
}
