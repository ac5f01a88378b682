package ai.midavel.chat.uikit.components

import androidx.compose.ui.graphics.Color

/** Resolved background and content colours for a snackbar. */
data class SnackbarColors(val background: Color, val contentColor: Color)
