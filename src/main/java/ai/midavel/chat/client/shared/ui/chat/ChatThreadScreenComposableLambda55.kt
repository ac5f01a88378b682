/*
 * Packages five Boolean flags, a Kind, nine action callbacks and two change ints, then passes them
 * with the incoming Composer and int to chatThreadScreenLambda55 whenever it is invoked as a
 * (Composer, Int) -> Unit function.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.Kind
import androidx.compose.runtime.Composer

private class ChatThreadScreenComposableLambda55(
  private val isMine: Boolean,
  private val isEditing: Boolean,
  private val canEdit: Boolean,
  private val isRead: Boolean,
  private val kind: Kind,
  private val isSelected: Boolean,
  private val onReply: () -> Unit,
  private val onCopy: () -> Unit,
  private val onEdit: () -> Unit,
  private val onDelete: () -> Unit,
  private val onStar: () -> Unit,
  private val onReact: () -> Unit,
  private val onForward: () -> Unit,
  private val onPin: () -> Unit,
  private val onRetry: () -> Unit,
  private val changed: Int,
  private val changed1: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The order must match chatThreadScreenLambda55 exactly, with kind placed between isRead and
   * isSelected. The nine () -> Unit callbacks share one type, so a swapped pair would compile
   * unnoticed.
   */
  override fun invoke(composer: Composer, revision: Int) {
    chatThreadScreenLambda55(
        isMine,
        isEditing,
        canEdit,
        isRead,
        kind,
        isSelected,
        onReply,
        onCopy,
        onEdit,
        onDelete,
        onStar,
        onReact,
        onForward,
        onPin,
        onRetry,
        changed,
        changed1,
        composer,
        revision,
        )
  }
}
