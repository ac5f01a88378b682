package ai.midavel.chat.uikit.components.previews

import ai.midavel.chat.uikit.components.ChatSnackbar
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

/**
 * Three variants side by side: message only, message with action, and a long message with action,
 * so their layouts can be compared in one preview.
 */
@Composable
@Preview
private fun SnackbarPreviews() {
    MidavelChat {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each snackbar sits in its own full-width box aligned to the start, so every variant
            // is placed the same way.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                ChatSnackbar(visible = true, message = "Saved.")
            }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The empty onAction only lets the action label render.
                ChatSnackbar(
                    visible = true,
                    message = "Message deleted.",
                    actionLabel = "Undo",
                    onAction = {},
                )
            }
            // Long enough to check wrapping next to an action label.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                ChatSnackbar(
                    visible = true,
                    message = "A long message that should wrap across two lines and then " +
                        "ellipsize rather than push the action label off the trailing edge of the snackbar.",
                    actionLabel = "Retry",
                    onAction = {},
                )
            }
        }
    }
}
