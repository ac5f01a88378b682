/*
 * Holds the size and spacing values that vary with density mode; each ChatDensity value maps to
 * one shared preset built once in the companion.
 */
package ai.midavel.chat.uikit.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Density-aware metric tokens.
 */
data class ChatDensityTokens(
  val controlHeight: Dp,
  val cardPaddingX: Dp,
  val cardPaddingY: Dp,
  val rowGap: Dp,
  val sectionGap: Dp,
  val tabBarHeight: Dp,
) {
  companion object {
    val compact = ChatDensityTokens(
      controlHeight = 38.dp,
      cardPaddingX = 14.dp,
      cardPaddingY = 12.dp,
      rowGap = 12.dp,
      sectionGap = 14.dp,
      tabBarHeight = 56.dp,
    )
    val comfortable = ChatDensityTokens(
      controlHeight = 44.dp,
      cardPaddingX = 22.dp,
      cardPaddingY = 20.dp,
      rowGap = 22.dp,
      sectionGap = 28.dp,
      tabBarHeight = 64.dp,
    )

    /**
     * The when is exhaustive, so a new ChatDensity value fails to compile until it is mapped here.
     */
    fun forDensity(density: ChatDensity): ChatDensityTokens = when (density) {
      ChatDensity.Compact -> compact
      ChatDensity.Comfortable -> comfortable
    }
  }
}
