package ai.midavel.chat.uikit.components

import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * A modal bottom sheet over a translucent scrim. Wraps Material3's `ModalBottomSheet`,
 * themed from [MidavelChat] tokens.
 *
 * Callers own the visibility state, the way they drive any Compose dialog: render
 * `ChatBottomSheet(visible = sheetOpen, onDismiss = { sheetOpen = false }) { … }` and
 * flip `sheetOpen` from a button. While [visible] is `false` nothing is composed (the
 * underlying `ModalBottomSheet` is torn down too).
 *
 * Dismisses via a scrim tap, swipe-down, or back. Animation uses the Material3 defaults.
 *
 * @param visible whether the sheet is shown; not composed at all when `false`.
 * @param onDismiss called on scrim tap / swipe / back; the caller hides [visible].
 * @param title optional heading; when supplied a close [ChatIconButton] is shown in
 * the header row.
 * @param showGrabHandle draws the top grab pill.
 * @param modifier applied to the `ModalBottomSheet`.
 */
@Composable
fun ChatBottomSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    showGrabHandle: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning before rememberModalBottomSheetState drops the sheet state whenever the sheet is
    // hidden, so each reopen starts from a fresh state rather than the last drag position.
    if (!visible) return

    val colors = MidavelChat.colors
    val spacing = MidavelChat.spacing
    val radius = MidavelChat.radius
    // Allow the partially expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = radius.xl,
            topEnd = radius.xl,
            bottomStart = 0.dp,
            bottomEnd = 0.dp,
        ),
        containerColor = colors.surfaceElevated,
        contentColor = colors.text,
        scrimColor = colors.overlay,
        dragHandle = {
            if (showGrabHandle) {
                // With showGrabHandle false this lambda emits nothing, so no space is reserved
                // above the content.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = spacing.sm),
                    contentAlignment = Alignment.Center,
                ) {
                    // The pill is 32 x 4 dp; clipping with radius.pill rounds both short ends.
                    Box(
                        modifier = Modifier
                            .size(width = GRAB_WIDTH.dp, height = GRAB_HEIGHT.dp)
                            .clip(RoundedCornerShape(radius.pill))
                            .background(colors.border),
                    )
                }
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (title != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = spacing.lg, vertical = spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) takes the leftover width, keeping the close button at the end and
                    // letting long titles wrap instead of squeezing it.
                    Text(
                        text = title,
                        style = MidavelChat.typography.titleLarge.copy(color = colors.text),
                        modifier = Modifier.weight(1f),
                    )
                    // Uses the same onDismiss as scrim tap, swipe and back, so the caller handles
                    // every way of closing in one place.
                    ChatIconButton(
                        onClick = onDismiss,
                        contentDescription = "Close",
                        size = ChatIconButtonSize.Sm,
                    ) {
                        // Null because the button already supplies the "Close" description; a
                        // second one would be read out twice.
                        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                    }
                }
            }

            // spacedBy puts the md gap only between the caller's children, not before the first or
            // after the last.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(spacing.lg),
                verticalArrangement = Arrangement.spacedBy(spacing.md),
                horizontalAlignment = Alignment.Start,
                content = content,
            )

            // A touch of clearance below the last action.
            Box(modifier = Modifier.height(spacing.md))
        }
    }
}

/**
 * Sizes of the grab pill, in dp.
 */
private const val GRAB_WIDTH = 32
private const val GRAB_HEIGHT = 4
