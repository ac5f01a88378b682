/*
 * Shows a dialog listing who viewed a status, driven by the component's viewers state flow. Each
 * state maps to a loading line, an empty line, one text row per viewer, or an error block. Closing
 * the dialog by dismissal or by the Close button calls closeViewers, and retry launches
 * loadViewers again with the status id held in the Error state. Row text comes from pure helpers
 * that take the current time as a parameter, so the same inputs always give the same label.
 */
package ai.midavel.chat.client.shared.ui.updates.status

import ai.midavel.chat.client.shared.nav.updates.status.StatusComponent
import ai.midavel.chat.client.shared.nav.updates.status.StatusViewerRow
import ai.midavel.chat.client.shared.nav.updates.status.ViewersUiState
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonSize
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * Sheet (rendered as an [AlertDialog]) listing the users who have viewed
 * one of the owner's own statuses.
 *
 * Each viewer is rendered as a row showing a short device-id prefix and a
 * "viewed N minutes ago" relative timestamp.
 *
 * **State machine**: collected from `StatusComponent.viewers` —
 * `Loading → Ready / Error`; nothing is shown while `Idle`. The caller is
 * expected to invoke [StatusComponent.loadViewers] before showing the sheet;
 * this composable does not auto-trigger the load on mount.
 *
 * **No backend calls in this layer** — all I/O goes through
 * [StatusComponent].
 */
@Composable
fun StatusViewersSheet(
    component: StatusComponent,
    modifier: Modifier = Modifier,
) {
    // Recomposes whenever the flow emits, so going from Loading to Ready or Error swaps the dialog
    // content in place.
    val viewers by component.viewers.collectAsState()
    // Retry launches loadViewers in this scope, which is tied to the composition and is cancelled
    // when the sheet leaves it.
    val scope = rememberCoroutineScope()

    // Copying the delegated property into a local val lets the when below smart-cast each state.
    val current = viewers
    // Idle draws no dialog at all, so the sheet stays invisible until a load has begun.
    if (current is ViewersUiState.Idle) return

    AlertDialog(
        onDismissRequest = { component.closeViewers() },
        title = { Text(statusViewersSheetTitle()) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // The Idle branch can't run after the early return above; it is there only to keep
                // the when exhaustive.
                when (val s = current) {
                    is ViewersUiState.Idle -> Unit
                    is ViewersUiState.Loading -> Text(
                        text = statusViewersLoadingLabel(),
                        style = MidavelChat.typography.bodyMedium,
                        color = MidavelChat.colors.textMuted,
                    )
                    is ViewersUiState.Ready -> {
                        if (s.viewers.isEmpty()) {
                            Text(
                                text = statusViewersEmptyLabel(),
                                style = MidavelChat.typography.bodyMedium,
                                color = MidavelChat.colors.textMuted,
                            )
                        } else {
                            // Rows sit in a plain Column rather than a lazy list, so every viewer
                            // is composed at once.
                            s.viewers.forEach { viewer ->
                                Text(
                                    text = statusViewerRowLabel(viewer),
                                    style = MidavelChat.typography.bodyMedium,
                                    color = MidavelChat.colors.text,
                                )
                            }
                        }
                    }
                    is ViewersUiState.Error -> ViewersErrorContent(
                        error = s,
                        onRetry = {
                            scope.launch { component.loadViewers(s.statusId) }
                        },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { component.closeViewers() }) {
                // This is the only button in the dialog's own slots.
                Text(statusViewersCloseButtonLabel())
            }
        },
        modifier = modifier,
    )
}

/**
 * Owner mismatch is checked before not-found, so an error with both flags shows the mismatch text.
 * Neither case offers retry. Only other errors use the danger color and show the Retry button.
 */
@Composable
private fun ViewersErrorContent(error: ViewersUiState.Error, onRetry: () -> Unit) {
    when {
        error.isOwnerMismatch -> Text(
            text = statusViewersOwnerMismatchError(),
            style = MidavelChat.typography.bodyMedium,
            color = MidavelChat.colors.textMuted,
        )
        error.isNotFound -> Text(
            text = statusViewersNotFoundError(),
            style = MidavelChat.typography.bodyMedium,
            color = MidavelChat.colors.textMuted,
        )
        else -> {
            Text(
                text = statusViewersGenericError(),
                style = MidavelChat.typography.bodyMedium,
                color = MidavelChat.colors.danger,
            )
            Spacer(Modifier.height(MidavelChat.spacing.xs))
            ChatButton(
                onClick = onRetry,
                variant = ChatButtonVariant.Secondary,
                size = ChatButtonSize.Sm,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(statusViewersRetryButtonLabel())
            }
        }
    }
}

internal fun statusViewersSheetTitle(): String = "Viewers"
internal fun statusViewersLoadingLabel(): String = "Loading…"
internal fun statusViewersEmptyLabel(): String =
    "No one has viewed this yet"
internal fun statusViewersOwnerMismatchError(): String =
    "You can only see viewers for your own status."
internal fun statusViewersNotFoundError(): String =
    "This status is no longer available."
internal fun statusViewersGenericError(): String =
    "Couldn't load viewers. Try again."
internal fun statusViewersRetryButtonLabel(): String = "Retry"
internal fun statusViewersCloseButtonLabel(): String = "Close"

/**
 * nowMs is read from the system clock on each call unless given, so passing a fixed value gives a
 * stable label.
 */
internal fun statusViewerRowLabel(
    viewer: StatusViewerRow,
    nowMs: Long = Clock.System.now().toEpochMilliseconds(),
): String {
    // take returns the whole id when it is shorter than the prefix length, and an empty string for
    // an empty id.
    val shortDevice = viewer.viewerDeviceId.take(STATUS_VIEWER_DEVICE_ID_PREFIX_LENGTH)
    val ago = statusViewerViewedRelativeLabel(viewer.viewedAtMs, nowMs)
    return "$shortDevice · $ago"
}

/**
 * A view time later than nowMs clamps to zero and reads "viewed just now". Examples: a delta of
 * 90_000 ms gives minutes = 1, so "viewed 1 minute ago". A delta of 3_600_000 gives minutes = 60,
 * so the hours branch gives "viewed 1 hour ago". A delta of 90_000_000 gives hours = 25, so
 * "viewed 1 day ago".
 */
internal fun statusViewerViewedRelativeLabel(viewedAtMs: Long, nowMs: Long): String {
    val deltaMs = (nowMs - viewedAtMs).coerceAtLeast(0L)
    val minutes = deltaMs / 60_000L
    val hours = deltaMs / 3_600_000L
    val days = deltaMs / 86_400_000L
    return when {
        minutes < 1L -> "viewed just now"
        minutes < 60L -> "viewed $minutes ${pluralUnit(minutes, "minute")} ago"
        hours < 24L -> "viewed $hours ${pluralUnit(hours, "hour")} ago"
        else -> "viewed $days ${pluralUnit(days, "day")} ago"
    }
}

/**
 * Plural by adding "s" unless the count is exactly 1. A count of zero never reaches here from the
 * relative label, because the minutes < 1 branch catches it.
 */
private fun pluralUnit(count: Long, unit: String): String =
    if (count == 1L) unit else "${unit}s"

/**
 * Number of leading device-id characters shown in each viewer row.
 */
internal const val STATUS_VIEWER_DEVICE_ID_PREFIX_LENGTH = 8
