package ai.midavel.chat.uikit.components

import ai.midavel.chat.uikit.components.internal.pressScale
import ai.midavel.chat.uikit.theme.ChatColors
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Disabled-state wash — 38% of the resolved colour. */
private const val DISABLED_CONTAINER_ALPHA = 0.38f

/**
 * Hit-target floor (dp). Applied as `Modifier.defaultMinSize`, so the tap target of the small
 * [ChatIconButtonSize.Sm] visual does not drop below 44dp.
 */
private const val MIN_TOUCH_TARGET = 44

/** Visual height (dp) for [ChatIconButtonSize.Sm]. */
private const val SIZE_SM = 32

/** Visual height (dp) for [ChatIconButtonSize.Md]. */
private const val SIZE_MD = 40

/** Visual height (dp) for [ChatIconButtonSize.Lg]. */
private const val SIZE_LG = 48

/**
 * Pure colour resolution for the icon-button palette — the testable core of [ChatIconButton].
 *
 *  - **rest** — [Color.Transparent] container + [ChatColors.icon] ink.
 *  - **toggled (selected)** — [ChatColors.primarySoft] wash + [ChatColors.primary] ink.
 *  - **disabled** — both colours at [DISABLED_CONTAINER_ALPHA].
 *
 * A [Color.Transparent] container stays exactly transparent when disabled.
 */
internal fun resolveIconButtonColors(toggled: Boolean, enabled: Boolean, colors: ChatColors): IconButtonColors {
    // toggled = primarySoft + primary; rest = transparent + icon.
    val container: Color = if (toggled) colors.primarySoft else Color.Transparent
    val activeColor: Color = if (toggled) colors.primary else colors.icon
    // An enabled button uses the resolved colours unchanged.
    return if (enabled) {
        IconButtonColors(container = container, content = activeColor)
    } else {
        // Color.Transparent has zero alpha, so copying it at 0.38 alpha would give a visible grey
        // wash. The equality check keeps the rest-state container fully invisible when disabled.
        IconButtonColors(
            container = if (container == Color.Transparent) Color.Transparent else container.copy(alpha = DISABLED_CONTAINER_ALPHA),
            content = activeColor.copy(alpha = DISABLED_CONTAINER_ALPHA),
        )
    }
}

/** Visual container edge for [size] — see [ChatIconButtonSize]. */
fun resolveIconButtonHeight(size: ChatIconButtonSize): Dp = when (size) {
    ChatIconButtonSize.Sm -> SIZE_SM.dp
    ChatIconButtonSize.Md -> SIZE_MD.dp
    ChatIconButtonSize.Lg -> SIZE_LG.dp
}

/**
 * Circular icon-only button.
 *
 * - **Container** — [resolveIconButtonColors] wash, `CircleShape`.
 * - **Size** — [size] → visual box (32 / 40 / 48); [Modifier.defaultMinSize] keeps a 44dp hit target.
 * - **Content** — the icon slot gets the resolved content colour through [LocalContentColor].
 * - **Motion** — [Modifier.pressScale] on the shared interaction source.
 * - **Accessibility** — `Role.Button` via [Modifier.clickable]; a `semantics{}` block sets
 *   [contentDescription] and a "selected" / "not selected" state description from [toggled].
 * - **State** — [enabled] gates clickability and switches to the disabled wash; [toggled] is the
 *   selected state.
 */
@Composable
fun ChatIconButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: ChatIconButtonSize = ChatIconButtonSize.Md,
    enabled: Boolean = true,
    toggled: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = MidavelChat.colors
    val resolved = resolveIconButtonColors(toggled, enabled, colors)
    val height = resolveIconButtonHeight(size)
    val shape = CircleShape
    // The same remembered source is shared by pressScale and clickable, so the scale follows real
    // presses. A new source on each recomposition would drop any press in progress.
    val interactionSource = remember { MutableInteractionSource() }
    // Recreated only when the label or the selected state changes.
    val selectedDescription = if (toggled) "selected" else "not selected"
    // Keyed on both the label and the selected state. A change to either rebuilds the semantics
    // modifier, so screen readers never read a stale label or state.
    val a11y = remember(contentDescription, selectedDescription) {
        Modifier.semantics(mergeDescendants = false) {
            this.contentDescription = contentDescription
            stateDescription = selectedDescription
        }
    }
    // pressScale comes before clip and background, so the scale applies to the drawn circle as
    // well as to the tap area. The 44dp floor is applied outside the visual size.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = MIN_TOUCH_TARGET.dp, minHeight = MIN_TOUCH_TARGET.dp)
            .wrapContentSize()
            .size(height)
            .pressScale(interactionSource)
            .clip(shape)
            .background(resolved.container, shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .then(a11y),
        contentAlignment = Alignment.Center,
    ) {
        // The icon slot gets its colour from LocalContentColor, so icons that read it pick up the
        // toggled or disabled ink. Icons with an explicit tint ignore it.
        CompositionLocalProvider(LocalContentColor provides resolved.content) {
            content()
        }
    }
}
