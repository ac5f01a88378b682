/*
 * Builds the Updates tab as one vertically scrolling column inside a pull-to-refresh box, with a
 * status strip on top and then the Social Manager and Streams cards. The refresh indicator, the
 * strip's retry row and the authoring sheet's error text all read the same status component state
 * flow. A refresh is requested from three places: a pull, the strip's first composition, and the
 * retry button. The strip keeps local flags for the authoring sheet and a pending delete, while
 * the viewers sheet follows the component's viewers flow. The composables are followed by plain
 * non-composable helpers for copy, counters and thresholds.
 */
package ai.midavel.chat.client.shared.ui.updates

import ai.midavel.chat.client.shared.chat.AudiencePreview
import ai.midavel.chat.client.shared.nav.updates.SocialManagerComponent
import ai.midavel.chat.client.shared.nav.updates.StreamsComponent
import ai.midavel.chat.client.shared.nav.updates.UpdatesTabComponent
import ai.midavel.chat.client.shared.nav.updates.status.AudiencePolicy
import ai.midavel.chat.client.shared.nav.updates.status.StatusComponent
import ai.midavel.chat.client.shared.nav.updates.status.StatusUiState
import ai.midavel.chat.client.shared.nav.updates.status.ViewersUiState
import ai.midavel.chat.client.shared.ui.updates.status.StatusViewersSheet
import ai.midavel.chat.sdk.status.dto.StatusPost
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonSize
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatCard
import ai.midavel.chat.uikit.components.ChatTextField
import ai.midavel.chat.uikit.components.ChatToastHost
import ai.midavel.chat.uikit.components.rememberChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * Compose host for [UpdatesTabComponent]. Renders the Status, Social Manager and Streams
 * sections inside a pull-to-refresh surface.
 */
@Composable
fun UpdatesTabScreen(
    component: UpdatesTabComponent,
    modifier: Modifier = Modifier,
) {
    // This is the same state flow the strip collects, so a Loading state from any caller turns the
    // pull indicator on, including the load the strip starts when it first composes.
    val statusState by component.statusComponent.state.collectAsState()
    val isRefreshing = statusUiStateIsRefreshing(statusState)
    val pullState = rememberPullToRefreshState()
    // This scope is cancelled when the screen leaves composition, so a refresh that is still
    // running at that point is cancelled with it.
    val scope = rememberCoroutineScope()

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MidavelChat.colors.background,
    ) {
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                scope.launch {
                    // This is the same call that the strip's first-composition effect and its
                    // retry button make, so all three paths drive the one state that feeds
                    // isRefreshing.
                    component.statusComponent.refreshInbox()
                }
            },
            modifier = Modifier.fillMaxSize(),
            state = pullState,
        ) {
            // Scrollable so a pull reaches the box through nested scroll.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The strip comes first and owns its own dialogs and toast host, so those overlays
                // are laid out inside the strip's Box and not over the whole tab.
                StatusStrip(component = component.statusComponent)
                SocialManagerSection(component = component.socialManager)
                StreamsSection(component = component.streams)
            }
        }
    }
}

/** Pull-to-refresh indicator follows [StatusUiState.Loading] for the inbox strip. */
internal fun statusUiStateIsRefreshing(state: StatusUiState): Boolean =
    state is StatusUiState.Loading

// ---- Status strip ----------------------------------------------------------

@Composable
private fun StatusStrip(component: StatusComponent) {
    val posts by component.posts.collectAsState()
    val selfUserId by component.selfUserId.collectAsState()
    val state by component.state.collectAsState()
    // The effect is keyed on the component, so it runs once when the strip enters composition. It
    // runs again only if a different component instance is passed in.
    LaunchedEffect(component) {
        component.refreshInbox()
    }
    // Both flags use plain remember, so an open sheet or a pending delete is lost if the strip
    // leaves composition.
    var showAuthoringSheet by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<StatusPost?>(null) }
    // The toast host state is handed to deleteStatus, and the toast host is drawn at the bottom of
    // this same Box.
    val toastHostState = rememberChatToastHostState()
    // Both scopes come from rememberCoroutineScope and are cancelled with the strip. The toast
    // scope runs retries as well as deletes.
    val toastScope = rememberCoroutineScope()
    val viewersState by component.viewers.collectAsState()
    val viewersScope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = statusStripTitle(),
                style = MidavelChat.typography.titleLarge,
                color = MidavelChat.colors.text,
            )
            Spacer(Modifier.height(MidavelChat.spacing.sm))
            (state as? StatusUiState.Error)?.takeIf { it.isRetryable }?.let { error ->
                StatusRefreshErrorRow(
                    message = error.message,
                    onRetry = {
                        toastScope.launch { component.refreshInbox() }
                    },
                )
                Spacer(Modifier.height(MidavelChat.spacing.sm))
            }

            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
            ) {
                // The add entry is a fixed first item, so the row still offers authoring when
                // posts is empty.
                item {
                    AddStatusAvatar(onClick = { showAuthoringSheet = true })
                }
                // statusId keys give each post a stable identity across list updates. LazyRow
                // requires the keys to be unique, so two posts with the same id would fail at
                // layout.
                items(posts, key = { it.statusId }) { post ->
                    StatusPostItem(
                        post = post,
                        component = component,
                        selfUserId = selfUserId,
                        viewersScope = viewersScope,
                        onRequestDelete = { pendingDelete = it },
                    )
                }
            }
        }
        // The sheet's remembered content is dropped when it leaves composition, so reopening it
        // always starts with an empty field.
        if (showAuthoringSheet) {
            StatusAuthoringSheet(
                component = component,
                onDismiss = { showAuthoringSheet = false },
            )
        }
        // Render the viewers list whenever the component leaves the idle state.
        if (viewersState !is ViewersUiState.Idle) {
            // No local flag is involved here: the sheet stays in composition until the component's
            // viewers state returns to Idle.
            StatusViewersSheet(component = component)
        }
        // pendingDelete is set through a post item's onRequestDelete callback. A non-null value is
        // what keeps the confirmation dialog up.
        pendingDelete?.let { post ->
            AlertDialog(
                onDismissRequest = { pendingDelete = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val id = post.statusId
                            pendingDelete = null
                            toastScope.launch {
                                // pendingDelete is cleared before this launch, so the dialog
                                // closes at once while the delete keeps running in toastScope.
                                // That work only ends early if the strip leaves composition.
                                deleteStatus(component, id, toastHostState)
                            }
                        },
                    ) { Text(statusDeleteConfirmButtonLabel()) }
                },
                dismissButton = {
                    TextButton(onClick = { pendingDelete = null }) {
                        Text(statusAuthoringCancelLabel())
                    }
                },
                title = { Text(statusDeleteConfirmTitle()) },
                text = { Text(statusDeleteConfirmBody()) },
            )
        }
        // The toast host is the last child of the Box, so it is drawn above the row and the
        // dialogs' anchor area, aligned to the bottom centre.
        ChatToastHost(
            state = toastHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * The message has weight 1f and takes all the width the button leaves, so a long error wraps and
 * the Retry button keeps its size.
 */
@Composable
private fun StatusRefreshErrorRow(
    message: String,
    onRetry: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
    ) {
        Text(
            text = message,
            style = MidavelChat.typography.labelSmall,
            color = MidavelChat.colors.danger,
            modifier = Modifier.weight(1f),
        )
        ChatButton(
            onClick = onRetry,
            variant = ChatButtonVariant.Secondary,
            size = ChatButtonSize.Sm,
        ) {
            Text(statusRefreshRetryLabel())
        }
    }
}

/**
 * Leading "+" authoring entry point on the status strip. Tapping opens [StatusAuthoringSheet].
 */
@Composable
internal fun AddStatusAvatar(
    onClick: () -> Unit,
) {
    // The 56 dp circle shows only a glyph, so the semantics modifier supplies the spoken
    // description. The 64 dp label below is a fixed width that matches the avatar column.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(MidavelChat.colors.primarySoft)
                .clickable(onClick = onClick)
                .semantics { contentDescription = addStatusAvatarContentDescription() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = addStatusAvatarPlusGlyph(),
                style = MidavelChat.typography.titleLarge,
                color = MidavelChat.colors.primary,
            )
        }
        Spacer(Modifier.height(MidavelChat.spacing.xs))
        Text(
            text = addStatusAvatarLabel(),
            style = MidavelChat.typography.labelSmall,
            color = MidavelChat.colors.textMuted,
            modifier = Modifier.width(64.dp),
        )
    }
}

/**
 * Authoring sheet with a multi-line content field + an audience-size preview.
 */
@Composable
private fun StatusAuthoringSheet(
    component: StatusComponent,
    onDismiss: () -> Unit,
) {
    // content and publishing are kept as MutableState objects and not only as delegates, so
    // publishStatus can receive and write them from its coroutine. The delegated vars read and
    // write those same objects.
    val contentState = remember { mutableStateOf("") }
    var content by contentState
    val publishingState = remember { mutableStateOf(false) }
    var publishing by publishingState
    // A null preview alone is ambiguous. previewResolved separates "still loading", which shows no
    // row, from "loaded as null", which shows the unavailable hint.
    var preview by remember { mutableStateOf<AudiencePreview?>(null) }
    var previewResolved by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val state by component.state.collectAsState()

    // Keyed on the component, the effect asks once for the AllContacts audience. The preview is
    // not recomputed as the user types.
    LaunchedEffect(component) {
        preview = component.previewAudience(AudiencePolicy.AllContacts)
        previewResolved = true
    }

    AlertDialog(
        onDismissRequest = {
            // A publish in flight keeps the sheet open.
            if (!publishing) onDismiss()
        },
        confirmButton = {
            ChatButton(
                onClick = {
                    if (!publishing && content.isNotBlank()) {
                        // publishing is set synchronously before the launch, so a second tap in
                        // the same frame fails the !publishing guard and cannot start a second
                        // publish.
                        publishing = true
                        scope.launch {
                            // publishStatus resets publishing once publish returns or throws, which
                            // re-enables the field, both buttons and outside-tap dismissal.
                            publishStatus(component, contentState, publishingState)
                        }
                    }
                },
                variant = ChatButtonVariant.Primary,
                size = ChatButtonSize.Sm,
                enabled = content.isNotBlank() && !publishing,
                loading = publishing,
            ) { Text(statusAuthoringPublishLabel()) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !publishing) {
                Text(statusAuthoringCancelLabel())
            }
        },
        title = { Text(statusAuthoringSheetTitle()) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // The input is cut to the first 1024 chars, so pasting 1500 chars keeps chars 0 to
                // 1023 and the counter never goes past max.
                ChatTextField(
                    value = content,
                    onValueChange = { incoming ->
                        content = incoming.take(STATUS_CONTENT_MAX_LENGTH)
                    },
                    placeholder = statusAuthoringContentPlaceholder(),
                    enabled = !publishing,
                    singleLine = false,
                )
                // The counter turns to the warning colour above 90% of the cap. With a cap of 1024
                // the floor is 921, so a length of 922 or more turns it amber.
                Text(
                    text = statusCharacterCounterLabel(
                        current = content.length,
                        max = STATUS_CONTENT_MAX_LENGTH,
                    ),
                    style = MidavelChat.typography.labelSmall,
                    color = if (statusCharacterCounterIsApproachingLimit(
                            current = content.length,
                            max = STATUS_CONTENT_MAX_LENGTH,
                        )
                    ) {
                        MidavelChat.colors.warning
                    } else {
                        MidavelChat.colors.textMuted
                    },
                )
                // There are three outcomes: a preview gives the publish label, a null preview
                // after resolution gives the unavailable hint, and a null preview before
                // resolution shows nothing.
                statusAudiencePreviewLabel(preview)?.let { previewLabel ->
                    Text(
                        text = previewLabel,
                        style = MidavelChat.typography.labelSmall,
                        color = MidavelChat.colors.textMuted,
                    )
                } ?: run {
                    // Preview resolution failed — show an inline hint instead of silently
                    // dropping the row.
                    if (previewResolved) {
                        Text(
                            text = statusAuthoringAudienceUnavailableLabel(),
                            style = MidavelChat.typography.labelSmall,
                            color = MidavelChat.colors.textMuted,
                        )
                    }
                }
                (state as? StatusUiState.Error)?.let { error ->
                    Spacer(Modifier.height(MidavelChat.spacing.xs))
                    Text(
                        text = error.message,
                        style = MidavelChat.typography.bodyMedium,
                        color = MidavelChat.colors.danger,
                    )
                    // "Publish would have done X" receipt, shown only when the error carries
                    // a resolved device count.
                    statusPublishGatedLabel(error.resolvedDeviceCount)?.let { gatedLabel ->
                        Text(
                            text = gatedLabel,
                            style = MidavelChat.typography.labelSmall,
                            color = MidavelChat.colors.textMuted,
                        )
                    }
                }
            }
        },
    )
}

// ---- Section panels --------------------------------------------------------

@Composable
private fun SocialManagerSection(component: SocialManagerComponent) {
    // The card is static apart from the component's placeholder text. The disclosure line always
    // uses the warning colour.
    ChatCard {
        Text(
            text = socialManagerSectionTitle(),
            style = MidavelChat.typography.titleMedium,
            color = MidavelChat.colors.text,
        )
        Spacer(Modifier.height(MidavelChat.spacing.xs))
        Text(
            text = component.placeholder,
            style = MidavelChat.typography.bodyMedium,
            color = MidavelChat.colors.textMuted,
        )
        Spacer(Modifier.height(MidavelChat.spacing.xs))
        Text(
            text = socialManagerBusinessReadableDisclosure(),
            style = MidavelChat.typography.labelSmall,
            color = MidavelChat.colors.warning,
        )
    }
}

@Composable
private fun StreamsSection(component: StreamsComponent) {
    // Same card layout as the Social Manager section without the disclosure line. Its only dynamic
    // text is the component's placeholder.
    ChatCard {
        Text(
            text = streamsSectionTitle(),
            style = MidavelChat.typography.titleMedium,
            color = MidavelChat.colors.text,
        )
        Spacer(Modifier.height(MidavelChat.spacing.xs))
        Text(
            text = component.placeholder,
            style = MidavelChat.typography.bodyMedium,
            color = MidavelChat.colors.textMuted,
        )
    }
}

/**
 * The label is the first 4 chars plus an ellipsis, and the ellipsis is always added. "a1b2c3"
 * gives "a1b2…", "ab" gives "ab…", and an empty id gives "…".
 */
internal fun statusAuthorLabel(authorUserId: String): String {
    val prefix = authorUserId.take(STATUS_AUTHOR_LABEL_PREFIX_LENGTH)
    return "$prefix…"
}

/**
 * The initials are the first 2 chars in upper case, using Kotlin's locale-invariant uppercase().
 * "x9f3" gives "X9", and a one-char id gives just that char in upper case.
 */
internal fun statusAuthorInitials(authorUserId: String): String =
    authorUserId
        .take(STATUS_AUTHOR_INITIALS_PREFIX_LENGTH)
        .uppercase()

internal fun statusPostAvatarContentDescription(): String = "Status post"

/**
 * Renders the audience-size label. Returns null when the preview hasn't loaded — the caller
 * paints an explicit fallback string instead of silently rendering nothing.
 */
internal fun statusAudiencePreviewLabel(preview: AudiencePreview?): String? {
    // A null preview returns null so the caller can tell it apart and choose its own fallback.
    if (preview == null) return null
    val noun =
        if (preview.deviceCount == 1) "device" else "devices"
    return "Will publish to ${preview.deviceCount} $noun · ${preview.policyLabel}"
}

/**
 * Renders the "publish would have done X" receipt. Returns null when no resolved device
 * count is available so callers can leave the line out of the layout entirely.
 */
internal fun statusPublishGatedLabel(resolvedDeviceCount: Int?): String? {
    // The elvis return sends a missing count straight to null, while 0 still yields "Would have
    // published to 0 devices."
    val count = resolvedDeviceCount ?: return null
    val noun = if (count == 1) "device" else "devices"
    return "Would have published to $count $noun."
}

/**
 * Copy for the single-post destructive-delete confirmation dialog.
 */
internal fun statusDeleteConfirmTitle(): String = "Delete status?"

internal fun statusDeleteConfirmBody(): String =
    "This status will be removed for you and every recipient. You can't undo this."

internal fun statusDeleteConfirmButtonLabel(): String = "Delete"

/** Confirmation toast copy after a successful single-post delete. */
internal fun statusDeletedToastText(): String = "Status deleted"

/** Error toast copy when a single-post delete fails. */
internal fun statusDeleteFailedToastText(): String = "Couldn't delete status"

/** Retry label on the retryable [StatusUiState.Error] row. */
internal fun statusRefreshRetryLabel(): String = "Retry"

/** Counter label for the status authoring text field (`current / max`). */
internal fun statusCharacterCounterLabel(
    current: Int,
    max: Int,
): String {
    // A negative current is clamped to 0, so (-5, 1024) gives "0 / 1024".
    val safeCurrent = current.coerceAtLeast(0)
    val safeMax = max
    // A non-positive max drops the denominator, so (12, 0) renders just "12".
    if (safeMax <= 0) return safeCurrent.toString()
    return "$safeCurrent / $safeMax"
}

/** Warn when usage has exceeded [threshold]% of [max] (default 90%). */
internal fun statusCharacterCounterIsApproachingLimit(
    current: Int,
    max: Int,
    threshold: Int = STATUS_COUNTER_WARNING_THRESHOLD_PCT,
): Boolean {
    // A non-positive max, or a threshold outside 1 to 99, turns the warning off instead of
    // computing a floor.
    if (max <= 0) return false
    if (threshold <= 0 || threshold >= 100) return false
    // The product is taken in Long so that a large max times the percentage cannot overflow Int.
    // Integer division then floors, for example 1024 × 90 / 100 = 921.
    val floor = (max.toLong() * threshold / 100).toInt()
    return current > floor
}

/**
 * Used by statusAuthorLabel as the number of id chars shown before the ellipsis.
 */
internal const val STATUS_AUTHOR_LABEL_PREFIX_LENGTH = 4
/**
 * Used by statusAuthorInitials as the number of leading id chars turned into initials.
 */
internal const val STATUS_AUTHOR_INITIALS_PREFIX_LENGTH = 2
/**
 * One cap is shared by the field's truncation and the counter's denominator, so the two always
 * agree.
 */
internal const val STATUS_CONTENT_MAX_LENGTH = 1024
/**
 * The default percentage passed to statusCharacterCounterIsApproachingLimit. It must stay between
 * 1 and 99, or the warning is turned off.
 */
internal const val STATUS_COUNTER_WARNING_THRESHOLD_PCT = 90

/** Header copy for the top-of-tab status inbox strip. */
internal fun statusStripTitle(): String = "Status"

/** Social Manager section heading on the Updates tab. */
internal fun socialManagerSectionTitle(): String = "Social Manager"

/** Business-readable disclosure chip. */
internal fun socialManagerBusinessReadableDisclosure(): String =
    "Business-readable surface — disclosure required when wired."

/** Streams section heading on the Updates tab. */
internal fun streamsSectionTitle(): String = "Streams"

/** "+" glyph on the Add Status authoring avatar. */
internal fun addStatusAvatarPlusGlyph(): String = "+"

/** Below-the-"+" label on the Add Status authoring avatar. */
internal fun addStatusAvatarLabel(): String = "Add"

/** Content description for the Add Status authoring avatar. */
internal fun addStatusAvatarContentDescription(): String = "Add status"

/** Title of the Add Status authoring sheet. */
internal fun statusAuthoringSheetTitle(): String = "New status"

/** Placeholder for the status authoring content field. */
internal fun statusAuthoringContentPlaceholder(): String = "What's happening?"

/** Inline hint when the audience-size preview failed to resolve. */
internal fun statusAuthoringAudienceUnavailableLabel(): String = "Audience size unavailable"

/** Confirm button label for the status authoring sheet. */
internal fun statusAuthoringPublishLabel(): String = "Publish"

/** Cancel button label for the status dialogs. */
internal fun statusAuthoringCancelLabel(): String = "Cancel"
