/*
 * Draws a pill-shaped Compose chip whose colors depend on its variant and enabled state.
 * resolveChipColors picks container, content and border colors from the theme, and ChatChip
 * applies them as the background, the 1dp border and the content color for its children. When
 * onClick is set, one remembered interaction source drives both the press-scale effect and the
 * ripple-free clickable. A separate dismiss button appears only for the Dismissable variant when
 * onDismiss is also given.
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
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The sizes below are plain integers, turned into dp where they are used.
 */
private const val DISABLED_ALPHA = 0.38f
private const val CHIP_HEIGHT = 32
private const val PAD_DEFAULT = 12
private const val PAD_WITH_LEADING = 8
private const val LEADING_ICON_SIZE = 16
private const val DISMISS_BUTTON_SIZE = 18

internal fun resolveChipColors(
    variant: ChatChipVariant,
    enabled: Boolean,
    colors: ChatColors,
): ChipColors {
    // Default and Dismissable get identical colors; only Selected differs, using primary for both
    // the text and the border over a primarySoft fill.
    val base = when (variant) {
        ChatChipVariant.Default -> ChipColors(
            colors.surfaceElevated, colors.text, colors.border,
        )
        ChatChipVariant.Selected -> ChipColors(
            colors.primarySoft, colors.primary, colors.primary,
        )
        ChatChipVariant.Dismissable -> ChipColors(
            colors.surfaceElevated, colors.text, colors.border,
        )
    }
    // When disabled, each color's alpha is replaced with 0.38, not multiplied, so an opaque border
    // becomes 0.38 alpha.
    return if (enabled) base else ChipColors(
        container = base.container.copy(alpha = DISABLED_ALPHA),
        content = base.content.copy(alpha = DISABLED_ALPHA),
        border = base.border.copy(alpha = DISABLED_ALPHA),
    )
}

/**
 * Rounded-pill chip with selectable and dismissable variants.
 *
 * @param leadingIcon Optional composable slot for a leading icon.
 * @param onDismiss Invoked when the x affordance is tapped on
 * [ChatChipVariant.Dismissable] chips.
 */
@Composable
public fun ChatChip(
    label: String,
    modifier: Modifier = Modifier,
    variant: ChatChipVariant = ChatChipVariant.Default,
    leadingIcon: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    val colors = MidavelChat.colors
    val resolved = resolveChipColors(variant, enabled, colors)
    val shape = RoundedCornerShape(MidavelChat.radius.pill)
    // Remembered so the same source survives recomposition; pressScale and clickable must share it
    // for the scale to follow real presses.
    val interactionSource = remember { MutableInteractionSource() }

    // A leading icon narrows the horizontal padding from 12dp to 8dp, offsetting the icon's 16dp
    // box.
    val contentPaddingHorizontal = if (leadingIcon != null) PAD_WITH_LEADING.dp else PAD_DEFAULT.dp
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = CHIP_HEIGHT.dp)
            .height(CHIP_HEIGHT.dp)
            .then(if (onClick != null) Modifier.pressScale(interactionSource) else Modifier)
            .clip(shape)
            .background(resolved.container, shape)
            .border(1.dp, resolved.border, shape)
            .then(
                if (onClick != null) {
                    // Indication is null, so there is no ripple and press feedback comes only from
                    // pressScale. When disabled, taps are ignored but the chip keeps its button
                    // role.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else {
                    // Without onClick the chip takes no taps and does not scale, though enabled
                    // still fades its colors.
                    Modifier
                }
            )
            .padding(horizontal = contentPaddingHorizontal),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // Supplies the resolved content color so a leadingIcon that reads LocalContentColor takes
        // the chip's tint.
        CompositionLocalProvider(LocalContentColor provides resolved.content) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.xs),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                if (leadingIcon != null) {
                    // The icon slot is held in a fixed 16dp centered box, whatever size the icon
                    // asks for.
                    Box(
                        modifier = Modifier.size(LEADING_ICON_SIZE.dp),
                        contentAlignment = androidx.compose.ui.Alignment.Center,
                    ) {
                        leadingIcon()
                    }
                }
                Text(
                    text = label,
                    style = MidavelChat.typography.labelMedium.copy(color = resolved.content),
                )

                // Both conditions are needed: a Dismissable chip without onDismiss shows no x, and
                // onDismiss is ignored on other variants.
                if (variant == ChatChipVariant.Dismissable && onDismiss != null) {
                    // Built from the label, so a chip labelled "Kotlin" is announced as "Remove
                    // Kotlin".
                    val dismissCd = "Remove $label"
                    // An 18dp circular target with its own clickable and default indication,
                    // unlike the outer chip. As the inner handler, it takes taps on the x, so they
                    // call onDismiss rather than onClick.
                    Box(
                        modifier = Modifier
                            .size(DISMISS_BUTTON_SIZE.dp)
                            .clip(CircleShape)
                            .clickable(enabled = enabled, onClick = onDismiss)
                            .semantics {
                                role = Role.Button
                                contentDescription = dismissCd
                            },
                        contentAlignment = androidx.compose.ui.Alignment.Center,
                    ) {
                        // Simple x glyph
                        Text(
                            text = "x",
                            style = MidavelChat.typography.labelSmall.copy(
                                color = resolved.content,
                            ),
                        )
                    }
                }
            }
        }
    }
}
