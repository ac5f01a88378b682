/*
 * Draws a dimmed backdrop over the whole area given to it and centers an animated card on top, all
 * within the caller's own composition. resolveModalSpec turns the size choice into a maximum
 * width, a fill flag and a corner radius, and ChatModal builds the card's modifier chain from that
 * spec. One remembered MutableTransitionState drives AnimatedVisibility and also decides when
 * ChatModal stops composing. Taps on the backdrop, when allowed, and the header close button both
 * call onDismiss, while the card swallows its own taps.
 */
package ai.midavel.chat.uikit.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ai.midavel.chat.uikit.theme.MidavelChat

/**
 * Returns the [ModalSizeSpec] for a [ChatModalSize].
 */
public fun resolveModalSpec(size: ChatModalSize, radiusXl: Dp): ModalSizeSpec = when (size) {
    // The three windowed sizes share the theme's xl radius and differ only in maximum width: 400,
    // 560 and 720 dp.
    ChatModalSize.Sm -> ModalSizeSpec(MAX_WIDTH_SM.dp, fillMaxSize = false, cornerRadius = radiusXl)
    ChatModalSize.Md -> ModalSizeSpec(MAX_WIDTH_MD.dp, fillMaxSize = false, cornerRadius = radiusXl)
    ChatModalSize.Lg -> ModalSizeSpec(MAX_WIDTH_LG.dp, fillMaxSize = false, cornerRadius = radiusXl)
    // Dp.Infinity is never read here because ChatModal skips widthIn when fillMaxSize is true, and
    // the zero radius keeps the card square against the screen edges.
    ChatModalSize.FullScreen -> ModalSizeSpec(Dp.Infinity, fillMaxSize = true, cornerRadius = 0.dp)
}

/**
 * MidavelChat modal / dialog.
 *
 * Renders as an overlay **inside the existing composition tree** rather than in a separate
 * [androidx.compose.ui.window.Dialog] window.
 *
 * Behavior:
 * - Renders nothing once [visible] is false and the exit transition has ended; the card is
 *   wrapped in a fade + scale transition.
 * - Backdrop uses the theme's overlay color; tapping it calls [onDismiss] when [dismissOnBackdrop].
 * - Content slot is a scrollable [ColumnScope] whose children are spaced by the medium spacing
 *   token; consumers compose their own layout inside.
 */
@Composable
public fun ChatModal(
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    size: ChatModalSize = ChatModalSize.Md,
    dismissOnBackdrop: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Nothing is composed once hidden and the exit transition has ended, so the remembered
    // interaction sources are created anew each time the modal is shown.
    val transitionState = remember { MutableTransitionState(false) }
    // Assigning the target on every recomposition starts the enter or exit transition whenever
    // visible flips, and the state object survives because its remember call sits above the early
    // return.
    transitionState.targetState = visible
    // All three checks are needed: right after visible turns false, currentState stays true until
    // the exit animation settles, so composition continues and the card fades out before the
    // function returns early.
    if (!visible && transitionState.isIdle && !transitionState.currentState) return

    val colors = MidavelChat.colors
    val radius = MidavelChat.radius
    // The xl radius passed in only matters for the windowed sizes.
    val spec = resolveModalSpec(size, radius.xl)
    val cardShape = RoundedCornerShape(spec.cornerRadius)

    val backdropInteraction = remember { MutableInteractionSource() }

    // fillMaxSize makes the backdrop cover the full region given by the caller's modifier, and
    // Center alignment places the card in its middle.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.overlay)
            .let {
                if (dismissOnBackdrop) {
                    // A null indication means no ripple spreads across the backdrop, while the
                    // label and Button role still expose a dismiss action to accessibility
                    // services.
                    it.clickable(
                        interactionSource = backdropInteraction,
                        indication = null,
                        onClickLabel = "Dismiss modal",
                        role = Role.Button,
                        onClick = onDismiss,
                    )
                } else {
                    it
                }
            }
            .semantics {
                // Falls back to "Modal" when no title is given.
                contentDescription = title ?: "Modal"
            },
        contentAlignment = Alignment.Center,
    ) {
        // Passing the shared state object rather than a Boolean lets the same state drive the
        // animation and the early-return check.
        AnimatedVisibility(
            visibleState = transitionState,
            enter = fadeIn(animationSpec = tween(MOTION_NORMAL_MS), initialAlpha = 0f) +
                    scaleIn(animationSpec = tween(MOTION_NORMAL_MS), initialScale = INITIAL_SCALE),
            exit = fadeOut(animationSpec = tween(MOTION_NORMAL_MS), targetAlpha = 0f) +
                    scaleOut(animationSpec = tween(MOTION_NORMAL_MS), targetScale = INITIAL_SCALE),
        ) {
            // This source backs a no-op click on the card, which consumes taps inside the card so
            // they never reach the backdrop's dismiss handler.
            val cardInteraction = remember { MutableInteractionSource() }
            // Padding comes after the width bound, so it sits inside it. For Md with 800 dp
            // available, the card slot is 560 dp wide and the shadowed surface is 560 dp minus
            // twice spacing.lg. On a 360 dp screen, the slot is 360 dp and the surface is inset by
            // lg on each side.
            val cardModifier = if (spec.fillMaxSize) {
                Modifier.fillMaxSize()
            } else {
                Modifier
                    .widthIn(max = spec.maxWidth)
                    .fillMaxWidth()
            }
                .padding(if (spec.fillMaxSize) 0.dp else MidavelChat.spacing.lg)
                .shadow(elevation = MidavelChat.elevation.xl, shape = cardShape, clip = false)
                .clip(cardShape)
                .background(colors.surfaceElevated, cardShape)
                .clickable(interactionSource = cardInteraction, indication = null, onClick = { /* no-op: consume click */ })

            Column(
                modifier = cardModifier,
                verticalArrangement = Arrangement.Top,
            ) {
                // Without a title there is no close button, so the modal can only close through
                // the backdrop, when dismissOnBackdrop is true, or by the caller setting visible
                // to false.
                if (title != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = MidavelChat.spacing.lg,
                                end = MidavelChat.spacing.sm,
                                top = MidavelChat.spacing.md,
                                bottom = MidavelChat.spacing.sm,
                            ),
                    verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The weight pushes the close button to the trailing edge and lets a long
                        // title take the rest of the row.
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f),
                            style = MidavelChat.typography.titleLarge.copy(color = colors.text),
                        )
                        ChatIconButton(
                            onClick = onDismiss,
                            content = { Text(text = "✕", style = MidavelChat.typography.bodyMedium.copy(color = MidavelChat.colors.text)) },
                            contentDescription = "Close",
                            size = ChatIconButtonSize.Sm,
                        )
                    }
                }
                // Only this inner column scrolls, so the header stays fixed above content that
                // grows taller than the card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(MidavelChat.spacing.lg)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
                    horizontalAlignment = Alignment.Start,
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * The same duration drives the fade and the scale in both the enter and exit transitions.
 */
private const val MOTION_NORMAL_MS: Int = 180
/**
 * These widths are plain numbers that resolveModalSpec converts to dp.
 */
private const val MAX_WIDTH_SM: Int = 400
private const val MAX_WIDTH_MD: Int = 560
private const val MAX_WIDTH_LG: Int = 720
/**
 * The card starts its entrance at this scale and shrinks back to it on exit.
 */
private const val INITIAL_SCALE: Float = 0.95f
