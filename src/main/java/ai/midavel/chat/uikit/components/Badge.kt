package ai.midavel.chat.uikit.components

import ai.midavel.chat.uikit.theme.ChatColors
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Status / label pill. Variants surface a success / danger /
 * warning / info / neutral palette; the badge picks the
 * container + content from theme tokens so callers say "this
 * is a Success badge" rather than naming hex values.
 *
 * Badges are leaf-only — they hold no state, do not animate
 * on appear, and do not file a11y semantics.
 */
enum class ChatBadgeVariant { Default, Success, Danger, Warning, Info }

/**
 * `Sm` means 18dp height with 8dp padding. `Md` means 22dp height with 10dp padding.
 */
enum class ChatBadgeSize { Sm, Md }

/**
 * Per-variant container + content pair shared between
 * [ChatBadge] and [ChatCountBadge]. `content` is used both
 * for the badge text and as `LocalContentColor` so leading
 * icons inherit the right tint.
 */
data class BadgeColors(
    val container: Color,
    val content: Color,
)

/**
 * Pure resolver: badge variant -> container + content pair
 * from a caller-supplied [ChatColors] snapshot.
 */
fun resolveBadgeColors(variant: ChatBadgeVariant, colors: ChatColors): BadgeColors =
    when (variant) {
        /**
         * `Default` is the only variant built from surface and text tokens, not a soft/strong
         * status pair.
         */
        ChatBadgeVariant.Default ->
            BadgeColors(container = colors.surfaceMuted, content = colors.textSecondary)
        ChatBadgeVariant.Success ->
            BadgeColors(container = colors.successSoft, content = colors.success)
        ChatBadgeVariant.Danger ->
            BadgeColors(container = colors.dangerSoft, content = colors.danger)
        ChatBadgeVariant.Warning ->
            BadgeColors(container = colors.warningSoft, content = colors.warning)
        ChatBadgeVariant.Info ->
            BadgeColors(container = colors.infoSoft, content = colors.info)
    }

/**
 * Per-size height lookup: `Sm → 18`, `Md → 22` dp.
 */
fun resolveBadgeHeight(size: ChatBadgeSize): Dp = when (size) {
    ChatBadgeSize.Sm -> BADGE_HEIGHT_SM.dp
    ChatBadgeSize.Md -> BADGE_HEIGHT_MD.dp
}

/**
 * Per-size horizontal padding; the larger badge gets more.
 */
fun resolveBadgeHorizontalPadding(size: ChatBadgeSize): Dp = when (size) {
    ChatBadgeSize.Sm -> BADGE_PAD_SM.dp
    ChatBadgeSize.Md -> BADGE_PAD_MD.dp
}

/**
 * Per-size text style, read from the theme typography.
 */
@Composable
private fun badgeTextStyle(size: ChatBadgeSize): TextStyle = when (size) {
    ChatBadgeSize.Sm -> MidavelChat.typography.labelSmall
    ChatBadgeSize.Md -> MidavelChat.typography.labelMedium
}

/**
 * Status / label pill.
 *
 * @param text Visible label, rendered verbatim.
 * @param modifier Outer modifier — caller controls padding,
 *   alignment, etc.
 * @param variant Visual treatment (default, success, danger,
 *   warning, info).
 * @param size Per-axis density (sm, md).
 * @param leadingIcon Optional icon slot rendered before the
 *   text. It is composed with `LocalContentColor` set to the
 *   variant content color.
 */
@Composable
fun ChatBadge(
    text: String,
    modifier: Modifier = Modifier,
    variant: ChatBadgeVariant = ChatBadgeVariant.Default,
    size: ChatBadgeSize = ChatBadgeSize.Md,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    val resolved = resolveBadgeColors(variant, MidavelChat.colors)
    val radius = MidavelChat.radius.pill
    val shape = RoundedCornerShape(radius)
    // Setting the color in the style keeps the text in the variant color whatever
    // `LocalContentColor` holds.
    val textStyle = badgeTextStyle(size).copy(color = resolved.content)
    val height = resolveBadgeHeight(size)
    val horizontalPadding = resolveBadgeHorizontalPadding(size)
    // Padding comes last in the chain, so it insets only the content. Background and clip both
    // cover the full pill shape.
    Box(
        modifier = modifier
            .height(height)
            .clip(shape)
            .background(resolved.container, shape)
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Only the leading icon relies on this. The text also gets its color from `textStyle`.
        CompositionLocalProvider(LocalContentColor provides resolved.content) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null icon adds no child, so `spacedBy` leaves no gap before the text.
                leadingIcon?.invoke()
                Text(
                    text = text,
                    style = textStyle,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Pure helper: format a count for [ChatCountBadge] display.
 * Counts above [max] render as "{max}+" (e.g. "99+"). At or
 * below the cap, the count is rendered verbatim.
 */
fun formatBadgeCount(count: Int, max: Int): String =
    if (count > max) "$max+" else count.toString()

/**
 * Pure helper: derive the visible text for a [ChatCountBadge]
 * without rendering. Zero and negative counts are not
 * rendered, so this returns the empty string for those.
 */
fun renderCountBadgeText(count: Int, max: Int): String =
    when {
        // Checked before the cap, so a count of 0 or below is always empty, even when `max` is
        // also 0 or negative.
        count <= 0 -> ""
        // With max 99: 100 gives "99+", 99 gives "99", 1 gives "1".
        count > max -> "$max+"
        else -> count.toString()
    }

/**
 * Count badge pill for tab-bar / list-row indicators.
 *
 * Shows the count, capped at [max]+. Counts >= 1 render;
 * zero and negative counts render nothing.
 *
 * @param count Positive integer to render. 0 / negative
 *   returns no visible output.
 * @param modifier Outer modifier.
 * @param max Cap before "+" is appended; defaults to 99.
 * @param variant Which color pair to use. Defaults to
 *   [ChatBadgeVariant.Danger].
 */
@Composable
fun ChatCountBadge(
    count: Int,
    modifier: Modifier = Modifier,
    max: Int = COUNT_BADGE_DEFAULT_MAX,
    variant: ChatBadgeVariant = ChatBadgeVariant.Danger,
) {
    // Return before any layout so counts of 0 or below emit nothing. `formatBadgeCount` alone
    // would show "0" or "-3".
    if (count <= 0) return
    // Count is at least 1 here, so only the cap rule applies. With the default max, 250 shows
    // "99+".
    val text = formatBadgeCount(count, max)
    val resolved = resolveBadgeColors(variant, MidavelChat.colors)
    val shape = RoundedCornerShape(MidavelChat.radius.pill)
    // Height is pinned at 18dp and width is at least 18dp, so one digit gives a pill no narrower
    // than it is tall. Longer text such as "99+" widens it, with 6dp on each side.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = COUNT_BADGE_MIN.dp, minHeight = COUNT_BADGE_MIN.dp)
            .height(COUNT_BADGE_MIN.dp)
            .clip(shape)
            .background(resolved.container, shape)
            .padding(horizontal = COUNT_BADGE_PAD.dp),
        contentAlignment = Alignment.Center,
    ) {
        CompositionLocalProvider(LocalContentColor provides resolved.content) {
            // Count badges always use `labelSmall`. They have no size parameter.
            val textStyle = MidavelChat.typography.labelSmall
                .copy(color = resolved.content)
            Text(
                text = text,
                style = textStyle,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Horizontal padding per badge size (dp).
 */
private const val BADGE_PAD_SM: Int = 8

/**
 * This must stay in step with `BADGE_HEIGHT_MD`, since both are read for `Md`.
 */
private const val BADGE_PAD_MD: Int = 10

/**
 * Fixed badge heights (dp).
 */
private const val BADGE_HEIGHT_SM: Int = 18

private const val BADGE_HEIGHT_MD: Int = 22

/**
 * Default cap for [ChatCountBadge]. Renders "99+" beyond this.
 */
private const val COUNT_BADGE_DEFAULT_MAX: Int = 99

/**
 * Pinned size + padding for [ChatCountBadge]. Height is fixed;
 * horizontal padding lets the pill widen for "99+".
 */
private const val COUNT_BADGE_MIN: Int = 18

/**
 * This applies on each side of the text, so the pill width is the text width plus 12dp, and never
 * less than 18dp.
 */
private const val COUNT_BADGE_PAD: Int = 6
