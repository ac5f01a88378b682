/*
 * Draws a themed, rounded card surface as a Column. The variant picks the background color, and
 * only Elevated gets a shadow and only Outlined gets a border. Click handling and a ripple are
 * added only when a callback is passed. The modifiers are chained in a fixed order: the caller's
 * modifier, then the shadow, clip, background, border and clickable, with padding last. Sizes and
 * colors are read from MidavelChat during composition.
 */
package ai.midavel.chat.uikit.components

import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * `ChatCard` — surface container. Three visual variants ([ChatCardVariant]).
 *
 * Composable content goes inside the [Column] body so callers can stack
 * any chat-uikit composables (avatar + name + body, etc.).
 */
@Composable
fun ChatCard(
    modifier: Modifier = Modifier,
    variant: ChatCardVariant = ChatCardVariant.Default,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(MidavelChat.spacing.lg),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MidavelChat.colors
    val shape = RoundedCornerShape(MidavelChat.radius.lg)
    // Default and Elevated share the elevated surface color, so Default differs from Elevated only
    // by having no shadow, while Outlined uses the plain surface and relies on its border for
    // contrast.
    val background = when (variant) {
        ChatCardVariant.Default,
        ChatCardVariant.Elevated -> colors.surfaceElevated
        ChatCardVariant.Outlined -> colors.surface
    }
    val shadow = if (variant == ChatCardVariant.Elevated) {
        // With clip = false and placement before clip(shape) in the chain, the shadow is drawn
        // outside the rounded shape instead of being cut away.
        Modifier.shadow(elevation = MidavelChat.elevation.md, shape = shape, clip = false)
    } else Modifier
    val border = if (variant == ChatCardVariant.Outlined) {
        Modifier.border(width = 1.dp, color = colors.border, shape = shape)
    } else Modifier

    // The interaction source is remembered so press state survives recomposition, and it is
    // created even when there is no onClick.
    val interaction = remember { MutableInteractionSource() }
    // When onClick is null, no click semantics or ripple are attached, so enabled then has no
    // effect.
    val clickable = if (onClick != null) {
        Modifier.clickable(
            interactionSource = interaction,
            indication = ripple(),
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
    } else Modifier

    // Because padding comes last, contentPadding insets only the content, while the border and the
    // ripple cover the full shape.
    Column(
        modifier = modifier
            .then(shadow)
            .clip(shape)
            .background(background, shape)
            .then(border)
            .then(clickable)
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
