/*
 * Draws a bottom-centred message bar that fades and slides in and out, with an optional tappable
 * action label. The composable gets its colours from two plain functions that take a ChatColors
 * and can be called outside composition. resolveSnackbarColors inverts the theme's text colours
 * for the bar surface. resolveSnackbarActionColor blends the primary colour toward the inverse
 * text colour to tint the action. The onDismissed parameter is accepted, but nothing in this code
 * invokes it.
 */
package ai.midavel.chat.uikit.components

import ai.midavel.chat.uikit.theme.ChatColors
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A single transient message bar with an optional action, with animated enter/exit and accessibility semantics.
 */
@Composable
public fun ChatSnackbar(
    visible: Boolean,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onDismissed: (() -> Unit)? = null,
) {
    val colors = MidavelChat.colors
    // The bar's background is the theme's text colour and its content is the inverse text colour,
    // so the bar contrasts with the screen behind it.
    val (background, contentColor) = resolveSnackbarColors(colors)
    val actionColor = resolveSnackbarActionColor(colors)
    val shape = RoundedCornerShape(MidavelChat.radius.md)

    // The outer Box fills the width and pins the bar to its bottom centre, so the slide offset
    // below is measured from that resting spot.
    Box(
        modifier = modifier.fillMaxWidth().padding(MidavelChat.spacing.lg),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The bar is a polite live region announcing the message; the action is announced as a separate button.
        AnimatedVisibility(
            visible = visible,
            enter =
                fadeIn(animationSpec = tween(MOTION_MS), initialAlpha = 0f) +
                    slideInVertically(animationSpec = tween(MOTION_MS)) { it / 2 },
            exit =
                fadeOut(animationSpec = tween(MOTION_MS), targetAlpha = 0f) +
                    slideOutVertically(animationSpec = tween(MOTION_MS)) { it / 2 },
        ) {
            // Modifier order matters here. The shadow comes before clip, and with clip = false it
            // stays outside the shape. Padding comes after background, so the spacing sits inside
            // the coloured surface.
            Row(
                modifier =
                    Modifier
                        .widthIn(max = SNACKBAR_MAX_WIDTH.dp)
                        .shadow(elevation = MidavelChat.elevation.md, shape = shape, clip = false)
                        .clip(shape)
                        .background(background, shape)
                        .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md)
                        .semantics {
                            // Polite mode lets a screen reader announce the message once current
                            // speech finishes, rather than interrupting it.
                            liveRegion = LiveRegionMode.Polite
                            // The description holds the full message string, even when the visible
                            // text below is cut to two lines.
                            contentDescription = message
                        },
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With weight(1f), the message takes only the width left after the action. A long
                // message is ellipsized at MAX_LINES rather than pushing the action off the bar.
                Text(
                    text = message,
                    modifier = Modifier.weight(1f),
                    style = MidavelChat.typography.bodyMedium.copy(color = contentColor),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = MAX_LINES,
                )
                // When actionLabel is null, no action is composed at all, and onAction goes
                // unused.
                if (actionLabel != null) {
                    // This interaction source is remembered only while the action branch stays in
                    // composition.
                    val interaction = remember { MutableInteractionSource() }
                    val labelCd = actionLabel
                    Box(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(MidavelChat.radius.sm))
                                .clickable(
                                    interactionSource = interaction,
                                    indication = null,
                                    onClick = { onAction?.invoke() },
                                ).padding(
                                    horizontal = MidavelChat.spacing.sm,
                                    vertical = MidavelChat.spacing.xs,
                                ).semantics {
                                    // The plain Box is marked as a button so assistive tools treat
                                    // the label as activatable.
                                    role = Role.Button
                                    contentDescription = labelCd
                                },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Tapping has no ripple because indication is null. If onAction is null, a
                        // tap does nothing.
                        Text(
                            text = actionLabel,
                            style = MidavelChat.typography.labelLarge.copy(color = actionColor),
                        )
                    }
                }
            }
        }
    }
}

/** Snackbar surface colors: an inverse bar — the theme's text color as background, inverse text as content. */
public fun resolveSnackbarColors(theme: ChatColors): Pair<Color, Color> {
    // The SnackbarColors holder is unpacked into a Pair, which the composable destructures into
    // background and content.
    val colors =
        SnackbarColors(
            background = theme.text,
            contentColor = theme.textInverse,
        )
    return colors.background to colors.contentColor
}

/** Action label tint: the primary color blended toward the inverse content color. */
public fun resolveSnackbarActionColor(theme: ChatColors): Color {
    val accent = theme.primary
    val inverse = theme.textInverse
    val blend = ACTION_MIX_FACTOR
    // Each channel moves ACTION_MIX_FACTOR of the way from accent to inverse. For example, an
    // accent red of 0.0 and an inverse red of 1.0 give 0.0 + 1.0 × 0.2 = 0.2. Alpha is fixed at 1,
    // so the tint is opaque whatever the inputs' alpha.
    return Color(
        red = accent.red + (inverse.red - accent.red) * blend,
        green = accent.green + (inverse.green - accent.green) * blend,
        blue = accent.blue + (inverse.blue - accent.blue) * blend,
        alpha = 1f,
    )
}

/**
 * One duration drives all four tweens, so the fade and the half-height slide begin and end
 * together.
 */
private const val MOTION_MS = 200
/**
 * The maximum width is in dp; on wider containers, the bar stays centred at this width.
 */
private const val SNACKBAR_MAX_WIDTH = 560
/**
 * A factor of 0 would keep the pure primary colour, and 1 would give the inverse text colour.
 */
private const val ACTION_MIX_FACTOR = 0.2f
/**
 * This is the number of message lines shown before the ellipsis.
 */
private const val MAX_LINES = 2
