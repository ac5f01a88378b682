package ai.midavel.chat.uikit.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing scale for padding and gaps, smallest first.
 */
data class ChatSpacing(
    val xs: Dp,
    val sm: Dp,
    val md: Dp,
    val lg: Dp,
    val xl: Dp,
    val xl2: Dp,
    val xl4: Dp,
) {
    companion object {
        /**
         * Steps of the 4dp grid: 4, 8, 12, 16, 24, 32 and 48dp.
         */
        val default = ChatSpacing(
            xs = 4.dp,
            sm = 8.dp,
            md = 12.dp,
            lg = 16.dp,
            xl = 24.dp,
            xl2 = 32.dp,
            xl4 = 48.dp,
        )
    }
}
