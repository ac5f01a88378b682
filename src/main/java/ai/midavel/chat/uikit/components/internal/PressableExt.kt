package ai.midavel.chat.uikit.components.internal

import ai.midavel.chat.uikit.theme.ChatMotion
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

private const val DEFAULT_PRESSED_SCALE = 0.985f

/**
 * A press-scale: the element eases to `pressedScale` while held and back to 1 on release.
 * Driven off the interaction source so it composes with [androidx.compose.foundation.clickable] etc.
 */
@Composable
fun Modifier.pressScale(
  interactionSource: MutableInteractionSource,
  pressedScale: Float = DEFAULT_PRESSED_SCALE,
): Modifier = composed {
  val pressed by interactionSource.collectIsPressedAsState()
  // Press state is read from the caller's source, so any clickable sharing it drives the scale
  // without extra handlers.
  val scale by animateFloatAsState(
    targetValue = if (pressed) pressedScale else 1f,
    animationSpec = ChatMotion.quick,
    label = "pressScale",
  )
  // Scaling in the graphics layer changes only drawing. Layout size and touch area stay the same.
  // At the default this is a 1.5% shrink.
  graphicsLayer {
    scaleX = scale
    scaleY = scale
  }
}
