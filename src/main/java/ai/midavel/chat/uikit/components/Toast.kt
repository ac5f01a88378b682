package ai.midavel.chat.uikit.components

import ai.midavel.chat.uikit.theme.ChatColors
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** A [ChatToastHostState] that lives as long as the calling composable. */
@Composable
public fun rememberChatToastHostState(): ChatToastHostState = remember { ChatToastHostState() }

/**
 * Shows the toasts sent to [state], one at a time, each for its [ChatToastMessage.durationMs], at
 * the bottom centre of the host's bounds.
 */
@Composable
public fun ChatToastHost(
    state: ChatToastHostState,
    modifier: Modifier = Modifier,
) {
    var current by remember { mutableStateOf<ChatToastMessage?>(null) }
    LaunchedEffect(state) {
        // The collector suspends for each toast's duration, so a toast sent meanwhile waits in the
        // state's one-slot buffer and is shown next.
        state.messages.collect { message ->
            current = message
            delay(message.durationMs)
            current = null
        }
    }
    val message = current ?: return
    val toastColors = resolveToastColors(message.variant, MidavelChat.colors)
    val shape = RoundedCornerShape(MidavelChat.radius.md)
    Box(
        modifier = modifier.fillMaxWidth().padding(MidavelChat.spacing.lg),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            modifier = Modifier
                .widthIn(max = TOAST_MAX_WIDTH.dp)
                .shadow(elevation = MidavelChat.elevation.md, shape = shape, clip = false)
                .background(toastColors.background, shape)
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md)
                // Polite: the toast is read after current speech rather than interrupting it.
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = toastColors.glyph, style = MidavelChat.typography.labelLarge.copy(color = toastColors.foreground))
            Text(text = message.text, style = MidavelChat.typography.bodyMedium.copy(color = toastColors.foreground))
        }
    }
}

/** Solid status fills, so the toast stays readable over whatever it covers. */
private fun resolveToastColors(variant: ChatToastVariant, colors: ChatColors): ToastColors = when (variant) {
    ChatToastVariant.Success -> ToastColors(colors.success, colors.onPrimary, "✓")
    ChatToastVariant.Error -> ToastColors(colors.danger, colors.onPrimary, "!")
    ChatToastVariant.Warning -> ToastColors(colors.warning, colors.onPrimary, "!")
    ChatToastVariant.Info -> ToastColors(colors.info, colors.onPrimary, "i")
}

private const val TOAST_MAX_WIDTH = 560
