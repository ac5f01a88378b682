/*
 * Holds the chat list's user-facing strings as plain functions, two pure helpers for row previews
 * and group member parsing, and the ChatListScreen composable with its private pieces. The screen
 * reads five flows from ChatListComponent, keeps the search text and the open dialog in local
 * state, and sends every user action back to the component. Dialogs open in a chain: a long press
 * sets the actions target, and some actions hand off to a clear, delete or mute-duration dialog by
 * setting that dialog's own target. Toasts are launched on the composition's coroutine scope after
 * each action and are not tied to its result.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.nav.chat.ChatListComponent
import ai.midavel.chat.uikit.components.ChatAvatar
import ai.midavel.chat.uikit.components.ChatAvatarSize
import ai.midavel.chat.uikit.components.ChatAvatarSource
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatChip
import ai.midavel.chat.uikit.components.ChatChipVariant
import ai.midavel.chat.uikit.components.ChatCountBadge
import ai.midavel.chat.uikit.components.ChatTextField
import ai.midavel.chat.uikit.components.ChatToastHost
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant
import ai.midavel.chat.uikit.components.rememberChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

fun clearChatConfirmationToastText(): String = "Chat cleared"

/**
 * nextPinned is the state asked for, not the current one: pinning a chat passes true and shows
 * "Chat pinned".
 */
fun chatListPinToggleToastText(nextPinned: Boolean): String = if (nextPinned) "Chat pinned" else "Chat unpinned"

/**
 * Takes the requested archived state, the same way the pin toast text does.
 */
fun chatListArchiveToggleToastText(nextArchived: Boolean): String =
    if (nextArchived) "Chat archived" else "Chat unarchived"

fun markedAsReadToastText(): String = "Marked as read"

fun markedAsUnreadToastText(): String = "Marked as unread"

fun chatListSearchPlaceholder(): String = "Search chats"

fun chatListNewChatButtonLabel(): String = "New chat"

fun chatListMarkAllReadButtonLabel(): String = "Mark all read"

/**
 * The count is inserted as is, so 3 archived chats give "Archived chats (3)"; the screen shows
 * this entry only when the count is above zero.
 */
fun chatListArchivedEntryLabel(archivedCount: Int): String = "Archived chats ($archivedCount)"

fun chatListEmptyLabel(): String = "No chats yet"

fun chatListDraftPreviewText(): String = "Draft"

fun chatListHiddenPreviewText(): String = "New message"

fun chatListClearChatConfirmTitle(): String = "Clear chat?"

fun chatListClearChatConfirmBody(): String = "All messages in this chat will be removed from this device."

fun startNewChatDialogTitle(): String = "Start new chat"

/**
 * Exhaustive over StartNewChatMode, so adding a mode requires a label here.
 */
fun startNewChatModeLabel(mode: StartNewChatMode): String =
    when (mode) {
        StartNewChatMode.Chat -> "Chat"
        StartNewChatMode.Group -> "Group"
    }

fun startNewChatPeerPlaceholder(): String = "User ID"

fun startNewChatMembersPlaceholder(): String = "Member IDs, separated by commas"

/**
 * Shown under the field when the peer id, or any group member id, is longer than
 * MAX_PEER_USER_ID_LENGTH.
 */
fun startNewChatIdTooLongError(): String = "ID is too long"

fun startNewChatStartButtonLabel(): String = "Start"

/**
 * Preview line of a chat list row. A saved draft is named first; when previews are hidden the
 * message text is replaced, so it never shows on this screen.
 */
fun chatListRowPreview(conversation: Conversation, hasDraft: Boolean, hidePreview: Boolean): String =
    when {
        // A draft outranks hiding: a chat with a draft shows "Draft" even when previews are
        // hidden.
        hasDraft -> chatListDraftPreviewText()
        // Hiding replaces only an existing preview; a chat with no last message still shows an
        // empty line, not "New message".
        hidePreview && conversation.lastMessagePreview != null -> chatListHiddenPreviewText()
        else -> conversation.lastMessagePreview.orEmpty()
    }

/** Member ids of a group as typed, split on commas; blanks and repeats are dropped. */
fun groupMemberIdsFromInput(raw: String): List<String> =
    raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

/**
 * Chat list, the root of the Chat tab: search, filter chips, the conversations (pinned first,
 * then newest), the archived entry, mark-all-read and starting a 1:1 or group chat. A tap opens
 * a conversation; a long press opens its actions.
 */
@Composable
fun ChatListScreen(
    component: ChatListComponent,
    modifier: Modifier = Modifier,
) {
    // Already filtered by the component's search query and chips; the screen does no filtering of
    // its own.
    val conversations by component.filteredConversations.collectAsState()
    val archivedCount by component.archivedCount.collectAsState()
    // Ids of conversations with saved drafts, checked per row with in.
    val draftIds by component.conversationIdsWithDrafts.collectAsState()
    val hidePreviews by component.hideChatListPreviews.collectAsState()
    // One current time for the whole list, used for row timestamps and for deciding whether a
    // timed mute has run out.
    val nowMs by rememberLiveNowMs()
    val toastHostState = rememberChatToastHostState()
    val coroutineScope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    // The field keeps the text as typed; the component trims the query it filters with, so a
    // trailing space typed between words is not lost.
    var searchText by remember { mutableStateOf(component.searchQuery.value) }
    // Each dialog has its own nullable state, with null meaning closed; setting one is what opens
    // that dialog.
    var actionsTarget by remember { mutableStateOf<Conversation?>(null) }
    var pendingClear by remember { mutableStateOf<Conversation?>(null) }
    var pendingDelete by remember { mutableStateOf<Conversation?>(null) }
    var pendingMute by remember { mutableStateOf<Conversation?>(null) }
    // Also carries which mode the new-chat dialog opens in.
    var newChatMode by remember { mutableStateOf<StartNewChatMode?>(null) }

    Surface(modifier = modifier.fillMaxSize(), color = MidavelChat.colors.background) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // Both the local text and the component are updated on every keystroke.
                ChatTextField(
                    value = searchText,
                    onValueChange = { next ->
                        searchText = next
                        component.setSearchQuery(next)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.sm),
                    placeholder = chatListSearchPlaceholder(),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = MidavelChat.spacing.lg),
                    horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
                ) {
                    // Each chip reads and writes only its own flag; the chips do not clear one
                    // another.
                    ChatListFilterChip("Unread", component.showUnreadOnly, component::setShowUnreadOnly)
                    ChatListFilterChip("Groups", component.showGroupsOnly, component::setShowGroupsOnly)
                    ChatListFilterChip("Muted", component.showMutedOnly, component::setShowMutedOnly)
                    ChatListFilterChip("Pinned", component.showPinnedOnly, component::setShowPinnedOnly)
                    ChatListFilterChip("Drafts", component.showDraftsOnly, component::setShowDraftsOnly)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
                ) {
                    // Opens the dialog in Chat mode; Group is chosen with the chip inside the
                    // dialog.
                    ChatButton(onClick = { newChatMode = StartNewChatMode.Chat }) {
                        Text(chatListNewChatButtonLabel())
                    }
                    // The toast is launched right after the call and neither waits for nor checks
                    // its outcome.
                    ChatButton(
                        onClick = {
                            component.markAllRead()
                            coroutineScope.launch { showMarkedAsReadToast(toastHostState) }
                        },
                        variant = ChatButtonVariant.Secondary,
                    ) {
                        Text(chatListMarkAllReadButtonLabel())
                    }
                }
                // The entry is offered only while something is archived, the same condition
                // openArchived checks.
                if (archivedCount > 0) {
                    Text(
                        text = chatListArchivedEntryLabel(archivedCount),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = component::openArchived)
                            .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
                        color = MidavelChat.colors.textSecondary,
                        style = MidavelChat.typography.bodyMedium,
                    )
                }
                HorizontalDivider(color = MidavelChat.colors.border)
                // Shown whenever the filtered list is empty, which also covers a search or chip
                // selection that matches nothing.
                if (conversations.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text(
                            text = chatListEmptyLabel(),
                            color = MidavelChat.colors.textMuted,
                            style = MidavelChat.typography.bodyMedium,
                        )
                    }
                } else {
                    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                        // Keyed by conversation id so rows keep their identity when the order
                        // changes.
                        items(conversations, key = { it.id }) { conversation ->
                            ChatListRow(
                                conversation = conversation,
                                hasDraft = conversation.id in draftIds,
                                hidePreview = hidePreviews,
                                nowMs = nowMs,
                                onOpen = { component.openConversation(conversation.id) },
                                onLongPress = { actionsTarget = conversation },
                            )
                        }
                    }
                }
            }
            // Drawn last inside the Box, so toasts sit over the list at the bottom.
            ChatToastHost(state = toastHostState, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }

    // Copied to a local val so the lambdas below keep a fixed, non-null conversation even after
    // they clear actionsTarget.
    val target = actionsTarget
    if (target != null) {
        // Each action closes the dialog first and toasts the state it asked for, not a re-read.
        Dialog(onDismissRequest = { actionsTarget = null }) {
            Surface(shape = RoundedCornerShape(MidavelChat.spacing.md), color = MidavelChat.colors.surface) {
                ConversationActionsContent(
                    conversation = target,
                    onMarkRead = {
                        actionsTarget = null
                        component.markRead(target.id)
                        coroutineScope.launch { showMarkedAsReadToast(toastHostState) }
                    },
                    onMarkUnread = {
                        actionsTarget = null
                        component.markUnread(target.id)
                        coroutineScope.launch { showMarkedAsUnreadToast(toastHostState) }
                    },
                    onTogglePinned = {
                        actionsTarget = null
                        component.setPinned(target.id, !target.pinned)
                        coroutineScope.launch { showChatPinToggleToast(toastHostState, !target.pinned) }
                    },
                    onToggleMuted = {
                        actionsTarget = null
                        // An expired timed mute counts as unmuted, so the tap mutes again.
                        if (effectiveMuted(target.muted, target.mutedUntilMs, nowMs)) {
                            // A chat that is effectively muted, including one muted until a future
                            // time, is unmuted at once without the picker.
                            component.setMuted(target.id, false)
                            coroutineScope.launch { showConversationMuteToggleToast(toastHostState) }
                        } else {
                            // Muting needs a duration, so the picker opens for this chat instead
                            // of muting directly.
                            pendingMute = target
                        }
                    },
                    onToggleArchived = {
                        actionsTarget = null
                        component.setArchived(target.id, !target.archived)
                        coroutineScope.launch { showChatArchiveToggleToast(toastHostState, !target.archived) }
                    },
                    onCopyPeerId = target.peerUserId?.let { peerUserId ->
                        {
                            // Offered only when the conversation has a peerUserId; otherwise
                            // onCopyPeerId is null.
                            actionsTarget = null
                            // Copies the raw id, not the displayed title.
                            clipboardManager.setText(AnnotatedString(peerUserId))
                            coroutineScope.launch { showMemberIdCopiedToast(toastHostState) }
                        }
                    },
                    onClear = {
                        actionsTarget = null
                        pendingClear = target
                    },
                    onDelete = {
                        actionsTarget = null
                        pendingDelete = target
                    },
                    onDismiss = { actionsTarget = null },
                )()
            }
        }
    }
    // Clearing needs confirmation; nothing is removed until the confirm button is pressed.
    val clearTarget = pendingClear
    if (clearTarget != null) {
        // Confirming closes the dialog, asks the component to clear and then toasts; dismissing or
        // Cancel only closes it.
        AlertDialog(
            onDismissRequest = { pendingClear = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingClear = null
                        component.clearMessages(clearTarget.id)
                        coroutineScope.launch { showClearChatConfirmationToast(toastHostState) }
                    },
                ) { Text(chatThreadClearChatConfirmButtonLabel()) }
            },
            dismissButton = {
                TextButton(onClick = { pendingClear = null }) { Text(chatThreadClearChatDialogCancelLabel()) }
            },
            title = { Text(chatListClearChatConfirmTitle()) },
            text = { Text(chatListClearChatConfirmBody()) },
        )
    }
    val deleteTarget = pendingDelete
    if (deleteTarget != null) {
        // Unlike clearing, confirming a delete shows no toast.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        component.deleteConversation(deleteTarget.id)
                    },
                ) { Text(chatThreadDeleteConversationConfirmButtonLabel()) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text(chatThreadDeleteConversationDialogCancelLabel()) }
            },
            title = { Text(chatThreadDeleteConversationConfirmTitle()) },
            text = { Text(chatThreadDeleteConversationConfirmBody()) },
        )
    }
    // Set only from the actions dialog, and only when the chat was not effectively muted.
    val muteTarget = pendingMute
    if (muteTarget != null) {
        // The same durations the thread header offers; Always mutes with no deadline.
        MuteDurationPickerDialog(
            onPick = { option ->
                pendingMute = null
                val durationMs = muteDurationOptionMs(option)
                if (durationMs == null) {
                    // A null duration is the Always option: a mute with no end.
                    component.setMuted(muteTarget.id, true)
                } else {
                    // muteForDuration receives the length in milliseconds, as muteDurationOptionMs
                    // returned it.
                    component.muteForDuration(muteTarget.id, durationMs)
                }
                coroutineScope.launch {
                    // The toast text comes from the picked option, not from the conversation's new
                    // state.
                    toastHostState.show(ChatToastMessage(ChatToastVariant.Info, conversationMuteToggleToastText(option)))
                }
            },
            onDismiss = { pendingMute = null },
        )
    }
    val mode = newChatMode
    if (mode != null) {
        // Both starts run in launched coroutines, so the dialog closes at once; for a 1:1 chat the
        // toast and the start run in two separate coroutines, so the toast does not wait for the
        // start.
        StartNewChatDialog(
            initialMode = mode,
            onStartChat = { peerUserId ->
                newChatMode = null
                // The component opens the new thread once the conversation exists.
                coroutineScope.launch { showStartOneOnOneToast(toastHostState) }
                coroutineScope.launch { startOneOnOneChat(component, peerUserId) }
            },
            onStartGroup = { memberUserIds ->
                newChatMode = null
                coroutineScope.launch { startGroupChat(component, memberUserIds) }
            },
            onDismiss = { newChatMode = null },
        )
    }
}

/** One chip per list filter; a tap flips it. */
@Composable
private fun ChatListFilterChip(label: String, selected: StateFlow<Boolean>, onSelectedChange: (Boolean) -> Unit) {
    // A tap sends the opposite of the value last collected here.
    val isSelected by selected.collectAsState()
    ChatChip(
        label = label,
        variant = if (isSelected) ChatChipVariant.Selected else ChatChipVariant.Default,
        onClick = { onSelectedChange(!isSelected) },
    )
}

/** Conversation row: avatar, title, time of the last message, preview, pin, mute and unread count. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatListRow(
    conversation: Conversation,
    hasDraft: Boolean,
    hidePreview: Boolean,
    nowMs: Long,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
) {
    // The title also feeds the avatar initials and the avatar's content description.
    val title = conversation.conversationDisplayTitle(conversation.id)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onOpen, onLongClick = onLongPress)
            .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
    ) {
        // Initials are the first two characters uppercased, so a title "team" gives "TE" and a
        // one-character title gives just that character.
        ChatAvatar(
            source = ChatAvatarSource.Initials(title.take(2).uppercase()),
            contentDescription = title,
            size = ChatAvatarSize.Md,
        )
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = MidavelChat.colors.text,
                    maxLines = 1,
                    style = MidavelChat.typography.bodyLarge,
                )
                // No time text is drawn when relativeChatListTimestamp returns null.
                relativeChatListTimestamp(conversation.lastMessageAtMs, nowMs)?.let { time ->
                    Text(text = time, color = MidavelChat.colors.textMuted, style = MidavelChat.typography.labelSmall)
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.xs),
            ) {
                Text(
                    text = chatListRowPreview(conversation, hasDraft, hidePreview),
                    modifier = Modifier.weight(1f),
                    color = MidavelChat.colors.textMuted,
                    maxLines = 1,
                    style = MidavelChat.typography.bodySmall,
                )
                // The glyph is shown only while the chat is pinned.
                if (conversation.pinned) {
                    Text("\uD83D\uDCCC", style = MidavelChat.typography.labelSmall)
                }
                // Uses nowMs, so the mute glyph disappears once a timed mute's deadline passes,
                // without any change to the conversation.
                if (effectiveMuted(conversation.muted, conversation.mutedUntilMs, nowMs)) {
                    Text("\uD83D\uDD15", style = MidavelChat.typography.labelSmall)
                }
                // The badge appears only for a positive unread count; zero shows nothing.
                if (conversation.unreadCount > 0) {
                    ChatCountBadge(count = conversation.unreadCount)
                }
            }
        }
    }
}

/** Asks for one user id (Chat) or comma-separated member ids (Group) and starts the chat. */
@Composable
private fun StartNewChatDialog(
    initialMode: StartNewChatMode,
    onStartChat: (String) -> Unit,
    onStartGroup: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no keys, but the dialog leaves composition when it closes, so each opening
    // starts from initialMode with empty input.
    var mode by remember { mutableStateOf(initialMode) }
    var input by remember { mutableStateOf("") }
    // Both checks run on every recomposition whatever the mode, so switching mode re-checks the
    // same text under the new rules.
    val peerValidation = validatePeerUserIdInput(input)
    // For the input " a, b,,a " this gives a and b: parts are trimmed, empty parts dropped and the
    // repeated a removed.
    val memberIds = groupMemberIdsFromInput(input)
    val canStart = when (mode) {
        // A single id must pass validatePeerUserIdInput as Valid.
        StartNewChatMode.Chat -> peerValidation is PeerUserIdValidation.Valid
        // A group needs at least one id, and every id must be within MAX_PEER_USER_ID_LENGTH; an
        // empty field or one overlong id disables Start.
        StartNewChatMode.Group -> memberIds.isNotEmpty() && memberIds.all { it.length <= MAX_PEER_USER_ID_LENGTH }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(startNewChatDialogTitle()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm)) {
                Row(horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm)) {
                    StartNewChatMode.entries.forEach { option ->
                        ChatChip(
                            label = startNewChatModeLabel(option),
                            variant = if (option == mode) ChatChipVariant.Selected else ChatChipVariant.Default,
                            onClick = { mode = option },
                        )
                    }
                }
                // Uses the same length rule as canStart, but only to show the error text; an empty
                // field is not shown as an error.
                val tooLong = when (mode) {
                    StartNewChatMode.Chat -> peerValidation is PeerUserIdValidation.TooLong
                    StartNewChatMode.Group -> memberIds.any { it.length > MAX_PEER_USER_ID_LENGTH }
                }
                ChatTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = when (mode) {
                        StartNewChatMode.Chat -> startNewChatPeerPlaceholder()
                        StartNewChatMode.Group -> startNewChatMembersPlaceholder()
                    },
                    errorText = if (tooLong) startNewChatIdTooLongError() else null,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when (mode) {
                        // Sends the trimmed id from the validation result; because of the as?
                        // cast, nothing is sent unless the text is Valid.
                        StartNewChatMode.Chat -> (peerValidation as? PeerUserIdValidation.Valid)?.let { onStartChat(it.trimmed) }
                        // The list is already trimmed and free of repeats, as
                        // groupMemberIdsFromInput returns it.
                        StartNewChatMode.Group -> onStartGroup(memberIds)
                    }
                },
                enabled = canStart,
            ) { Text(startNewChatStartButtonLabel()) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(conversationActionCancelLabel()) }
        },
    )
}
