/*
 * Draws the chat kit's pill-shaped, themed button. Small resolver functions turn a variant and
 * size into colors, height, padding, spinner size and text style, and ChatButton joins them into
 * one Box modifier chain. One remembered interaction source is shared by pressScale and clickable,
 * so the press animation follows the same touches that fire onClick. While loading, a spinner
 * replaces the label and icons and clicks are switched off.
 */
package ai.midavel.chat.uikit.components

import ai.midavel.chat.uikit.components.internal.pressScale
import ai.midavel.chat.uikit.theme.ChatColors
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Maps the [ChatButtonVariant] palette plus the interaction [enabled] flag to container, content and border colors. */
internal fun resolveButtonColors(variant: ChatButtonVariant, enabled: Boolean, colors: ChatColors): ButtonColors {
    // The variant alone picks the base palette. Only Secondary has an outline; the others return a
    // null border, so no border modifier is added later.
    val (container, content, border) = when (variant) {
        ChatButtonVariant.Primary -> Triple(colors.primary, colors.onPrimary, null)
        ChatButtonVariant.Secondary -> Triple(colors.surfaceElevated, colors.primary, colors.border)
        ChatButtonVariant.Danger -> Triple(colors.danger, colors.onPrimary, null)
        ChatButtonVariant.Ghost -> Triple(Color.Transparent, colors.primary, null)
        ChatButtonVariant.Success -> Triple(colors.success, colors.onPrimary, null)
    }
    // The enabled flag never changes hue, only alpha. A disabled Primary button gets its primary
    // container at 0.38 alpha and its onPrimary content at 0.60.
    return if (enabled) {
        ButtonColors(container = container, content = content, border = border)
    } else {
        // Transparent is kept as is, because Color.Transparent is black at zero alpha. Copying it
        // to 0.38 would give a Ghost button a grey-black fill.
        ButtonColors(
            container = if (container == Color.Transparent) Color.Transparent else container.copy(alpha = DISABLED_CONTAINER_ALPHA),
            content = content.copy(alpha = DISABLED_CONTENT_ALPHA),
            border = border?.copy(alpha = DISABLED_CONTAINER_ALPHA),
        )
    }
}

/** Total visual height of the button for [size]. */
internal fun resolveButtonHeight(size: ChatButtonSize): Dp = when (size) {
    ChatButtonSize.Sm -> SIZE_SM_HEIGHT.dp
    ChatButtonSize.Md -> SIZE_MD_HEIGHT.dp
    ChatButtonSize.Lg -> SIZE_LG_HEIGHT.dp
    ChatButtonSize.Xl -> SIZE_XL_HEIGHT.dp
}

/** Indeterminate spinner diameter used while loading, scaled to [size]. */
internal fun resolveButtonSpinnerSize(size: ChatButtonSize): Dp = when (size) {
    // Sm and Md share a 16dp spinner, and Lg and Xl share 20dp, so the spinner does not grow at
    // every step.
    ChatButtonSize.Sm, ChatButtonSize.Md -> SPINNER_SMALL.dp
    ChatButtonSize.Lg, ChatButtonSize.Xl -> SPINNER_LARGE.dp
}

/**
 * Unlike the other resolvers, this one is composable because it reads MidavelChat.typography.
 */
@Composable
private fun textStyleFor(size: ChatButtonSize): TextStyle = when (size) {
    ChatButtonSize.Sm -> MidavelChat.typography.labelMedium
    ChatButtonSize.Md, ChatButtonSize.Lg -> MidavelChat.typography.labelLarge
    ChatButtonSize.Xl -> MidavelChat.typography.titleSmall
}

private fun horizontalPaddingFor(size: ChatButtonSize): Dp = when (size) {
    ChatButtonSize.Sm -> PAD_SM.dp
    ChatButtonSize.Md -> PAD_MD.dp
    ChatButtonSize.Lg -> PAD_LG.dp
    ChatButtonSize.Xl -> PAD_XL.dp
}

/**
 * MidavelChat themed button.
 *
 * Uses a manual `Box` instead of Material's `Button` so colours come from the MidavelChat theme.
 * Provides [LocalContentColor] so child [androidx.compose.material3.Icon]s are tinted
 * automatically. While loading, a centered spinner is shown in place of the content and
 * clicks are ignored.
 */
@Composable
fun ChatButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ChatButtonVariant = ChatButtonVariant.Primary,
    size: ChatButtonSize = ChatButtonSize.Md,
    enabled: Boolean = true,
    loading: Boolean = false,
    fullWidth: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    val buttonColors = resolveButtonColors(variant, enabled, MidavelChat.colors)
    val height = resolveButtonHeight(size)
    // The pill radius is used for both the clip and the background, so the fill and the clickable
    // area share the same rounded outline.
    val shape = RoundedCornerShape(MidavelChat.radius.pill)
    // remember keeps one interaction source across recompositions. A new one on each recomposition
    // would split the press state seen by pressScale from the state clickable reports.
    val interactionSource = remember { MutableInteractionSource() }
    // Clicks are ignored while loading.
    val clickable = enabled && !loading

    // Padding comes last, so it insets only the content and not the background or border.
    // indication is null because press feedback comes from pressScale, not a ripple.
    Box(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .defaultMinSize(minHeight = MIN_TOUCH_TARGET.dp)
            .height(height)
            .pressScale(interactionSource)
            .clip(shape)
            .background(buttonColors.container, shape)
            .then(buttonColors.border?.let { Modifier.border(width = 1.dp, color = it, shape = shape) } ?: Modifier)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = clickable,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = horizontalPaddingFor(size)),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner uses the resolved content color, so it matches the label color of each
        // variant, including the faded disabled one.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(resolveButtonSpinnerSize(size)),
                color = buttonColors.content,
                strokeWidth = SPINNER_STROKE.dp,
            )
        } else {
            // Setting both the content color and a text style with the same color tints icons and
            // text alike, without callers passing colors in.
            CompositionLocalProvider(LocalContentColor provides buttonColors.content) {
                ProvideTextStyle(value = textStyleFor(size).copy(color = buttonColors.content)) {
                    ChatButtonContent(leadingIcon = leadingIcon, trailingIcon = trailingIcon, content = content)
                }
            }
        }
    }
}

/** Lays the optional icons out on either side of the label, spaced by the small spacing token. */
@Composable
private fun ChatButtonContent(
    leadingIcon: (@Composable () -> Unit)?,
    trailingIcon: (@Composable () -> Unit)?,
    content: @Composable RowScope.() -> Unit,
) {
    // spacedBy only adds gaps between children that emit layout. An absent icon emits nothing and
    // leaves no stray gap.
    Row(
        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingIcon?.invoke()
        content()
        trailingIcon?.invoke()
    }
}

/**
 * Disabled containers fade more than content (0.38 against 0.60), so a disabled label stays
 * readable against its faded fill.
 */
private const val DISABLED_CONTAINER_ALPHA = 0.38f

private const val DISABLED_CONTENT_ALPHA = 0.60f

private const val SIZE_SM_HEIGHT = 32

private const val SIZE_MD_HEIGHT = 40

private const val SIZE_LG_HEIGHT = 44

private const val SIZE_XL_HEIGHT = 52

/**
 * This is the minimum height given to defaultMinSize.
 */
private const val MIN_TOUCH_TARGET = 44

private const val PAD_SM = 12

private const val PAD_MD = 16

private const val PAD_LG = 20

private const val PAD_XL = 24

/**
 * Spinner diameters stay below every button height, so the loading state fits inside even the 32dp
 * Sm button.
 */
private const val SPINNER_SMALL = 16

private const val SPINNER_LARGE = 20

private const val SPINNER_STROKE = 2
