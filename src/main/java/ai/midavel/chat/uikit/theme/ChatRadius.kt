package ai.midavel.chat.uikit.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Corner radius scale, smallest first; [pill] rounds a shape fully.
 */
data class ChatRadius(
    val xs: Dp,
    val sm: Dp,
    val md: Dp,
    val lg: Dp,
    val xl: Dp,
    val pill: Dp,
) {
    companion object {
        /**
         * pill is far larger than any control; a rounded shape clamps each corner to half the
         * shorter side, so the ends become semicircles.
         */
        val default = ChatRadius(
            xs = 4.dp,
            sm = 8.dp,
            md = 12.dp,
            lg = 16.dp,
            xl = 20.dp,
            pill = 999.dp,
        )
    }
}
