/*
 * Lays out a preview of ChatAvatar in three rows inside a padded, full-width column, with all gaps
 * taken from MidavelChat spacing tokens. The first two rows each show every ChatAvatarSize,
 * without and then with the online indicator, and the third row holds fixed Md samples.
 */
package ai.midavel.chat.uikit.components.previews

import ai.midavel.chat.uikit.components.ChatAvatar
import ai.midavel.chat.uikit.components.ChatAvatarSize
import ai.midavel.chat.uikit.components.ChatAvatarSource
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The invoke operator lets callers draw this content by calling the object like a composable
 * function.
 */
internal object AvatarSizesPreviewContent {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md)) {
                // Iterating entries means any size added to ChatAvatarSize appears here with no
                // change to this code.
                ChatAvatarSize.entries.forEach { size ->
                    ChatAvatar(ChatAvatarSource.Initials("AB"), "Avatar ${size.name}", size = size)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md)) {
                // Same sizes as above with onlineIndicator on, so each indicator can be compared
                // against its plain twin.
                ChatAvatarSize.entries.forEach { size ->
                    ChatAvatar(
                        source = ChatAvatarSource.Initials("XY"),
                        contentDescription = "Avatar ${size.name} online",
                        size = size,
                        onlineIndicator = true,
                    )
                }
            }
            // Fixes size at Md to compare only initials: a one-character "?" and the same two
            // letters in both orders.
            Row(horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md)) {
                ChatAvatar(ChatAvatarSource.Initials("?"), "Unknown", size = ChatAvatarSize.Md)
                ChatAvatar(ChatAvatarSource.Initials("NZ"), "Midavel", size = ChatAvatarSize.Md)
                ChatAvatar(ChatAvatarSource.Initials("ZN"), "Reverse", size = ChatAvatarSize.Md)
            }
        }
    }
}
