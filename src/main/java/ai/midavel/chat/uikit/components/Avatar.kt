/*
 * Renders a circular chat avatar from an image, a tinted icon, or initials on a palette-colored
 * background, with an optional badge and online dot layered over it. A size tier sets the diameter
 * and, for initials, the text style. Initials are trimmed, cut to two characters and uppercased,
 * and then a sum of their character codes picks one of the theme colors. pickAvatarPaletteIndex
 * repeats that normalization and index math, so a caller gets the same index the composable uses
 * as long as both palette sizes agree.
 */
package ai.midavel.chat.uikit.components

import ai.midavel.chat.uikit.theme.ChatColors
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Must equal the number of colors chatAvatarPalette returns, because pickAvatarPaletteIndex takes
 * its modulo from this constant while ChatAvatar uses palette.size.
 */
public const val CHAT_AVATAR_PALETTE_SIZE: Int = 8

/**
 * Diameters in dp for the five size tiers, mapped one-to-one by resolveAvatarSize.
 */
private const val AVATAR_XS = 24
private const val AVATAR_SM = 32
private const val AVATAR_MD = 40
private const val AVATAR_LG = 48
private const val AVATAR_XL = 64

private const val MAX_INITIALS = 2
/**
 * The initials background uses the palette color at this alpha, while the text keeps it at full
 * alpha.
 */
private const val INITIALS_BG_ALPHA = 0.18f
/**
 * The icon glyph is sized against the full diameter, for example 40dp times 0.6 gives 24dp at Md.
 */
private const val ICON_FRACTION = 0.6f
/**
 * The online dot is a quarter of the diameter, for example 10dp at Md and 16dp at Xl.
 */
private const val INDICATOR_FRACTION = 0.25f
private const val INDICATOR_RING = 2

internal fun resolveAvatarSize(size: ChatAvatarSize): Dp = when (size) {
    ChatAvatarSize.Xs -> AVATAR_XS.dp
    ChatAvatarSize.Sm -> AVATAR_SM.dp
    ChatAvatarSize.Md -> AVATAR_MD.dp
    ChatAvatarSize.Lg -> AVATAR_LG.dp
    ChatAvatarSize.Xl -> AVATAR_XL.dp
}

/**
 * Normalize a user supplied initials string.
 * - trims whitespace
 * - drops characters beyond [MAX_INITIALS]
 * - returns "?" for blank input
 */
internal fun normalizeInitials(raw: String): String {
    val trimmed = raw.trim()
    // Blank or whitespace-only input becomes "?", so the initials Text is never empty; "  ab c "
    // trims to "ab c" and is then cut to "ab".
    if (trimmed.isEmpty()) return "?"
    return if (trimmed.length > MAX_INITIALS) trimmed.substring(0, MAX_INITIALS) else trimmed
}

/**
 * The index from stablePaletteIndex points into this list, so reordering or resizing it changes
 * the color shown for existing initials.
 */
internal fun chatAvatarPalette(colors: ChatColors): List<Color> = listOf(
    colors.primary,
    colors.secondary,
    colors.success,
    colors.danger,
    colors.warning,
    colors.info,
    colors.chatBubbleOutgoing,
    colors.statusRingActive,
)

/**
 * Stable, hash-derived index for a deterministic palette entry.
 *
 * Sums the character codes of [initials], so the same [initials] always
 * picks the same entry.
 */
internal fun stablePaletteIndex(initials: String, paletteSize: Int): Int {
    // Guards the modulo below against division by zero.
    if (paletteSize <= 0) return 0
    var hash = 0
    for (ch in initials) {
        // Clearing the sign bit keeps the running sum non-negative even if it overflows, so the
        // result stays in 0 until paletteSize minus 1. For example "AB" gives 65 + 66 = 131, and
        // 131 % 8 = 3, which selects danger.
        hash = (hash + ch.code) and 0x7FFFFFFF
    }
    return hash % paletteSize
}

/** Public helper so callers can pre-roll a stable palette index. */
public fun pickAvatarPaletteIndex(initials: String): Int =
    stablePaletteIndex(normalizeInitials(initials).uppercase(), CHAT_AVATAR_PALETTE_SIZE)

/**
 * Chat user avatar.
 *
 * @param source image, icon or initials source — see [ChatAvatarSource]
 * @param contentDescription description for screen readers
 * @param modifier caller modifier
 * @param size avatar tier — see [ChatAvatarSize]
 * @param onlineIndicator when true an "online" dot in the success color is
 *   rendered at the bottom-end corner
 * @param badge optional overlay slot anchored to the top-end corner
 */
@Composable
public fun ChatAvatar(
    source: ChatAvatarSource,
    contentDescription: String,
    modifier: Modifier = Modifier,
    size: ChatAvatarSize = ChatAvatarSize.Md,
    onlineIndicator: Boolean = false,
    badge: (@Composable BoxScope.() -> Unit)? = null,
) {
    val colors = MidavelChat.colors
    val diameter = resolveAvatarSize(size)

    // The caller's modifier and the single content description sit on this outer box, and the
    // inner images pass null, so screen readers announce the avatar once.
    Box(
        modifier = modifier
            .size(diameter)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.TopStart,
    ) {
        // Only this inner box is clipped to a circle, so the badge and dot, which are siblings in
        // the outer box, can draw at its corners without being cut.
        Box(
            modifier = Modifier
                .size(diameter)
                .clip(CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            when (source) {
                is ChatAvatarSource.Image -> {
                    Image(
                        painter = source.painter,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                is ChatAvatarSource.Icon -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(colors.surfaceMuted),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = source.painter,
                            contentDescription = null,
                            modifier = Modifier.size(diameter * ICON_FRACTION),
                            colorFilter = ColorFilter.tint(colors.icon),
                        )
                    }
                }
                is ChatAvatarSource.Initials -> {
                    // Uses the same normalization and uppercasing as pickAvatarPaletteIndex, so
                    // lowercase and uppercase input pick the same color.
                    val initials = normalizeInitials(source.text).uppercase()
                    val palette = chatAvatarPalette(colors)
                    val paletteColor = palette[
                        stablePaletteIndex(initials, palette.size),
                    ]
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(paletteColor.copy(alpha = INITIALS_BG_ALPHA)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = initials,
                            style = initialsTextStyleFor(size, paletteColor),
                        )
                    }
                }
            }
        }

        if (badge != null) {
            // The badge is aligned to the top-end of the outer box, which is exactly the avatar
            // diameter in size.
            Box(
                modifier = Modifier.align(Alignment.TopEnd),
                contentAlignment = Alignment.TopStart,
            ) {
                badge()
            }
        }

        if (onlineIndicator) {
            val indicatorDiameter = diameter * INDICATOR_FRACTION
            // The clip comes before the background so the dot is round, and the surface-colored
            // ring separates it from the avatar beneath.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(indicatorDiameter)
                    .clip(CircleShape)
                    .background(colors.success)
                    .border(
                        width = INDICATOR_RING.dp,
                        color = colors.surface,
                        shape = CircleShape,
                    ),
            )
        }
    }
}

/**
 * Maps each size tier to a typography style and recolors it with the palette color, so the text
 * matches its lighter background.
 */
@Composable
private fun initialsTextStyleFor(size: ChatAvatarSize, color: Color): androidx.compose.ui.text.TextStyle {
    val typography = MidavelChat.typography
    val style = when (size) {
        ChatAvatarSize.Xs -> typography.labelSmall
        ChatAvatarSize.Sm -> typography.labelMedium
        ChatAvatarSize.Md -> typography.labelLarge
        ChatAvatarSize.Lg -> typography.titleMedium
        ChatAvatarSize.Xl -> typography.titleLarge
    }
    return style.copy(color = color)
}
