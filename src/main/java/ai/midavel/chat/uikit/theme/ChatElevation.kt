/*
 * Holds four elevation steps, sm through xl, and in the default set each step is double the one
 * before.
 */
package ai.midavel.chat.uikit.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Elevation steps: a four-step ladder.
 */
data class ChatElevation(
  val sm: Dp,
  val md: Dp,
  val lg: Dp,
  val xl: Dp,
) {
  companion object {
    val default = ChatElevation(
      sm = 2.dp,
      md = 4.dp,
      lg = 8.dp,
      xl = 16.dp,
    )
  }
}
