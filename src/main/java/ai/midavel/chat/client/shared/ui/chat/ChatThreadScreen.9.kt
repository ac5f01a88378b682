package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatAvatar
import ai.midavel.chat.uikit.components.ChatAvatarSize
import ai.midavel.chat.uikit.components.ChatAvatarSource
import ai.midavel.chat.uikit.components.ChatIconButton
import ai.midavel.chat.uikit.components.ChatIconButtonSize
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun ThreadHeader(
    title: String,
    subtitle: String,
    muted: Boolean,
    onBack: () -> Unit,
    onCallVoice: () -> Unit,
    onCallVideo: () -> Unit,
    onToggleSearch: () -> Unit,
    searchVisible: Boolean,
    onOpenOverflow: () -> Unit,
    onSubtitleClick: (() -> Unit)? = null,
    onTitleClick: (() -> Unit)? = null,
) {
    // Modifier order matters here. The background comes before the status-bar inset, so the nav
    // color fills the area behind the status bar while the content sits below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MidavelChat.colors.navBg)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = MidavelChat.spacing.md, vertical = MidavelChat.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatIconButton(
            onClick = onBack,
            contentDescription = threadHeaderBackContentDescription(),
            size = ChatIconButtonSize.Md,
        ) { Arrow() }
        Spacer(Modifier.width(MidavelChat.spacing.md))
        // take(2) tolerates short titles. "ab chat" gives "AB", and an empty title gives empty
        // initials.
        ChatAvatar(
            source = ChatAvatarSource.Initials(title.take(2).uppercase()),
            contentDescription = threadHeaderAvatarContentDescription(),
            size = ChatAvatarSize.Sm,
        )
        Spacer(Modifier.width(MidavelChat.spacing.sm))
        // The weighted column takes all the width left after the fixed-size avatar and buttons, so
        // a long title never pushes the trailing actions off screen.
        Column(modifier = Modifier.weight(1f)) {
            // The row is made clickable only when a title callback exists, so an untappable title
            // gets no click handling.
            Row(
                modifier = Modifier.then(
                    if (onTitleClick != null) Modifier.clickable(onClick = onTitleClick) else Modifier,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weighting the title inside its row keeps the glyphs after it visible. A long
                // title is cut to one line instead.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    style = MidavelChat.typography.titleMedium,
                    color = MidavelChat.colors.navText,
                )
                // This glyph appears only when the title is tappable, marking it as an action.
                if (onTitleClick != null) {
                    Spacer(Modifier.width(MidavelChat.spacing.xs))
                    Text(
                        "\u270E",
                        style = MidavelChat.typography.labelSmall,
                        color = MidavelChat.colors.navTextMuted,
                    )
                }
                if (muted) {
                    Spacer(Modifier.width(MidavelChat.spacing.sm))
                    Text(
                        "\uD83D\uDD15",
                        style = MidavelChat.typography.labelSmall,
                        color = MidavelChat.colors.navTextMuted,
                    )
                }
            }
            // An empty subtitle renders nothing, leaving the title alone in the column.
            if (subtitle.isNotEmpty()) {
                // Only a tappable subtitle gets the trailing chevron glyph, so the arrow never
                // appears on plain text.
                if (onSubtitleClick != null) {
                    Row(
                        modifier = Modifier.clickable(onClick = onSubtitleClick),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.xs),
                    ) {
                        Text(
                            subtitle,
                            maxLines = 1,
                            style = MidavelChat.typography.labelSmall,
                            color = MidavelChat.colors.navTextMuted,
                        )
                        Text(
                            "\u203A",
                            style = MidavelChat.typography.labelSmall,
                            color = MidavelChat.colors.navTextMuted,
                        )
                    }
                } else {
                    Text(
                        subtitle,
                        maxLines = 1,
                        style = MidavelChat.typography.labelSmall,
                        color = MidavelChat.colors.navTextMuted,
                    )
                }
            }
        }
        ChatIconButton(
            onClick = onCallVoice,
            contentDescription = "Voice call",
            size = ChatIconButtonSize.Md,
        ) { Text("📞") }
        ChatIconButton(
            onClick = onCallVideo,
            contentDescription = "Video call",
            size = ChatIconButtonSize.Md,
        ) { Text("🎥") }
        // The description and glyph both follow searchVisible, so the button reflects whether
        // tapping will open or close search.
        ChatIconButton(
            onClick = onToggleSearch,
            contentDescription = threadHeaderSearchToggleContentDescription(searchVisible),
            size = ChatIconButtonSize.Md,
        ) { Text(threadHeaderSearchToggleGlyph(searchVisible)) }
        ChatIconButton(
            onClick = onOpenOverflow,
            contentDescription = threadHeaderMoreActionsContentDescription(),
            size = ChatIconButtonSize.Md,
        ) { Text("⋯") }
    }
}
