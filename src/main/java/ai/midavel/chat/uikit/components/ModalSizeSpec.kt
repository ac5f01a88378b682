package ai.midavel.chat.uikit.components

import androidx.compose.ui.unit.Dp

/** Resolved maximum width, fill behaviour and corner radius for a modal. */
data class ModalSizeSpec(
    val maxWidth: Dp,
    val fillMaxSize: Boolean,
    val cornerRadius: Dp,
)
