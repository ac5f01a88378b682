package ai.midavel.chat.uikit.theme

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween

/**
 * Animation specs shared by the kit's components.
 */
object ChatMotion {
    /** Short ease for press feedback, brief enough to follow a tap without lag. */
    val quick: AnimationSpec<Float> = tween(durationMillis = 100)
}
