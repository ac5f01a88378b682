package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun JumpToNewestFab(onClick: () -> Unit, label: String, modifier: Modifier = Modifier) {
    ChatButton(
        onClick = onClick,
        modifier = modifier,
        variant = ChatButtonVariant.Secondary,
    ) {
        Text(label)
    }
}

@Composable
private fun EmptyThread(modifier: Modifier = Modifier) {
    // The caller's modifier sets the area; the column sits in its centre.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(horizontal = MidavelChat.spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
        ) {
            Text(
                text = emptyThreadTitle(),
                style = MidavelChat.typography.titleMedium,
                color = MidavelChat.colors.text,
            )
            // Column centering positions the Text as a whole; textAlign also centres each wrapped
            // line of the body.
            Text(
                text = emptyThreadBody(),
                style = MidavelChat.typography.bodySmall,
                color = MidavelChat.colors.textSecondary,
                textAlign = TextAlign.Center,
            )
        }
    }
}
