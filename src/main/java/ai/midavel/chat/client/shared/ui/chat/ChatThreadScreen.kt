package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.client.shared.nav.chat.AttachmentExportResult
import ai.midavel.chat.client.shared.nav.chat.AttachmentKind
import ai.midavel.chat.client.shared.nav.chat.AttachmentUiState
import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.client.shared.nav.chat.DownloadedAttachment
import ai.midavel.chat.client.shared.nav.chat.MediaDownloadUiState
import ai.midavel.chat.client.shared.nav.chat.SendState
import ai.midavel.chat.client.shared.platform.UrlOpener
import ai.midavel.chat.sdk.presence.dto.PresenceSnapshotResponse
import ai.midavel.chat.uikit.components.ChatAvatar
import ai.midavel.chat.uikit.components.ChatAvatarSize
import ai.midavel.chat.uikit.components.ChatAvatarSource
import ai.midavel.chat.uikit.components.ChatBottomSheet
import ai.midavel.chat.uikit.components.ChatBubble
import ai.midavel.chat.uikit.components.ChatBubbleReceipt
import ai.midavel.chat.uikit.components.ChatBubbleSide
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatIconButton
import ai.midavel.chat.uikit.components.ChatIconButtonSize
import ai.midavel.chat.uikit.components.ChatModal
import ai.midavel.chat.uikit.components.ChatModalSize
import ai.midavel.chat.uikit.components.ChatTextField
import ai.midavel.chat.uikit.components.ChatToastHost
import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant
import ai.midavel.chat.uikit.components.deriveReceipt
import ai.midavel.chat.uikit.components.rememberChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil3.compose.AsyncImage
import java.time.Month
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal const val EMOJI_ONLY_MAX_CHARS = 12

const val URL_SCHEME_HTTP = "http://"

const val URL_SCHEME_HTTPS = "https://"

/**
 * These values follow UTF-16 surrogate decoding: code point = SUPPLEMENTARY_PLANE_BASE + (high −
 * HIGH_SURROGATE_BASE) × SURROGATE_PLANE_MULTIPLIER + (low − LOW_SURROGATE_BASE). For example,
 * 0xD800 with 0xDC01 gives 0x10000 + 0 + 1 = 0x10001.
 */
private const val HIGH_SURROGATE_BASE = 0xD800

private const val LOW_SURROGATE_BASE = 0xDC00

private const val SUPPLEMENTARY_PLANE_BASE = 0x10000

private const val SURROGATE_PLANE_MULTIPLIER = 1024

internal const val PASTE_DETECT_MIN_DELTA = 100

/** Largest gap between two messages that still lets them group together. */
const val GROUPING_MAX_GAP_MS = 60_000L

private const val MAX_GROUP_TITLE_LENGTH: Int = 128

private const val MAX_TITLE_INITIALS = 2

private const val MEDIA_PREVIEW_HEIGHT_DP = 240

private const val STARRED_PREVIEW_MAX_LINES = 3

private const val SYSTEM_KIND = "system"

/** How long a jumped-to message stays highlighted. */
const val PULSE_HIGHLIGHT_DURATION_MS = 1_500L

const val PULSE_FADE_OUT_MS = 1_200

const val PULSE_TINT_ALPHA = 0.18f

/** Character cap for reply previews. */
const val REPLY_PREVIEW_MAX_CHARS = 60

/** Shown when the replied-to message can't be found. */
internal const val REPLY_PREVIEW_MISSING_FALLBACK = "a message"

/** Shown when the replied-to message is a media message. */
internal const val REPLY_PREVIEW_MEDIA_FALLBACK = "[attachment]"

/** Highest count shown on the jump-to-newest button. */
const val JUMP_TO_NEWEST_FAB_COUNT_CAP: Int = 99

@Composable
fun ChatThreadScreen(
  component: ChatThreadComponent,
  urlOpener: UrlOpener,
  modifier: Modifier = Modifier,
  /** Local device id, used to tell outgoing bubbles from incoming ones. */
  selfDeviceId: String? = null,
) {
  val messages by component.messages.collectAsState()
  val sendState by component.sendState.collectAsState()
  val attachmentState by component.attachmentState.collectAsState()
  val mediaDownloadState by component.mediaDownloadState.collectAsState()

  var draft by remember { mutableStateOf("") }
  // This flag stays true for the life of this composition, so the saved draft is read at most
  // once. An empty saved draft never overwrites what is already in the field.
  var draftHydrated by remember { mutableStateOf(false) }
  // Text of the send in flight, restored into the draft if the send fails.
  var pendingSendText by remember { mutableStateOf<String?>(null) }
  var editCommitInFlight by remember { mutableStateOf(false) }

  // Loads the persisted draft once.
  LaunchedEffect(Unit) {
    if (!draftHydrated) {
      val saved = component.loadDraft()
      if (!saved.isNullOrEmpty()) {
        draft = saved
      }
      draftHydrated = true
    }
  }
  val mediaExportAction = remember { mutableStateOf<MediaExportAction?>(null) }
  var pendingMessageActions by remember { mutableStateOf<ChatMessage?>(null) }
  var pendingMessageInfo by remember { mutableStateOf<ChatMessage?>(null) }
  var pendingMessageDelete by remember { mutableStateOf<ChatMessage?>(null) }
  /** Message id whose timestamp is currently revealed. */
  var expandedTimestampMessageId by remember { mutableStateOf<String?>(null) }
  /** Whether the header actions dialog is open. */
  var showHeaderActions by remember { mutableStateOf(false) }
  var showClearConfirm by remember { mutableStateOf(false) }
  var showDeleteConfirm by remember { mutableStateOf(false) }
  var showMembersSheet by remember { mutableStateOf(false) }
  var showStarredSheet by remember { mutableStateOf(false) }
  var showRenameDialog by remember { mutableStateOf(false) }
  var showMuteDurationPicker by remember { mutableStateOf(false) }
  var pendingRemoveMember by remember { mutableStateOf<String?>(null) }
  val liveNowMs by rememberLiveNowMs()
  var showLeaveGroupConfirm by remember { mutableStateOf(false) }
  val clipboardManager = LocalClipboardManager.current
  val messageListState = rememberLazyListState()
  var previousMessageCount by remember { mutableStateOf(0) }

  // Keyed on the count, not the list, so edits that keep the size do not trigger a scroll. Scroll
  // position and the old count are read before the count is updated, so the decision uses the
  // position the user had before the change.
  LaunchedEffect(messages.size) {
    val newSize = messages.size
    val prevSize = previousMessageCount
    val firstVisibleItemIndex = messageListState.firstVisibleItemIndex
    val firstVisibleItemScrollOffset = messageListState.firstVisibleItemScrollOffset
    previousMessageCount = newSize
    if (shouldAutoScrollToBottom(prevSize, newSize, firstVisibleItemIndex, firstVisibleItemScrollOffset)) {
      // With reverseLayout, item 0 is the newest message at the bottom.
      messageListState.scrollToItem(0)
    }
  }

  // Rows as currently laid out (newest first), for jump and sticky-date lookups.
  val rowsForJumpLookup = remember { mutableStateOf<List<ChatThreadRow>>(emptyList()) }
  var pulseHighlightMessageId by remember { mutableStateOf<String?>(null) }
  var pulseJob by remember { mutableStateOf<Job?>(null) }

  // Keyed on the list state, so this collector runs for the whole screen. A requested id with no
  // matching row, for example one hidden by the search filter, is ignored with no scroll and no
  // highlight.
  LaunchedEffect(messageListState) {
    component.scrollToMessageRequests.collect { messageId ->
      val index = lazyListIndexForMessage(messageId, rowsForJumpLookup.value)
      if (index != null) {
        messageListState.animateScrollToItem(index)
        // The previous timer is cancelled first so that an older jump cannot clear the highlight
        // of a newer one when it expires.
        pulseJob?.cancel()
        pulseHighlightMessageId = messageId
        // The timer runs in the effect's scope, so it dies with the collector. The tint stays for
        // PULSE_HIGHLIGHT_DURATION_MS (1,500 ms) and then fades over PULSE_FADE_OUT_MS (1,200 ms),
        // about 2.7 s in total.
        pulseJob = launch {
          delay(PULSE_HIGHLIGHT_DURATION_MS)
          pulseHighlightMessageId = null
        }
      }
    }
  }
  var showAttachmentSheet by remember { mutableStateOf(false) }
  val toastHostState = rememberChatToastHostState()
  val coroutineScope = rememberCoroutineScope()

  // The error is dismissed after the toast, which changes the state so this effect does not replay
  // the same error on the next composition.
  LaunchedEffect(attachmentState) {
    val current = attachmentState
    if (current is AttachmentUiState.Error) {
      toastHostState.show(ChatToastMessage(ChatToastVariant.Info, current.message))
      component.dismissAttachmentError()
    }
  }

  LaunchedEffect(sendState) {
    when (val current = sendState) {
      is SendState.Failed -> {
        toastHostState.show(
          ChatToastMessage(
            if (current.isRetryable) ChatToastVariant.Info else ChatToastVariant.Error,
            current.reason,
          ),
        )
        // A null here means the failed send was not started by this screen's send button, for
        // example a retry, so there is no text to restore. The state is still reset so the same
        // failure does not show again.
        val failedText = pendingSendText
        if (failedText == null) {
          editCommitInFlight = false
          component.resetSendError()
          return@LaunchedEffect
        }
        // A send with an attachment and no text records an empty string; skipping it keeps an
        // empty failure from wiping whatever the user typed since.
        if (failedText.isNotEmpty()) {
          draft = failedText
          component.saveDraft(failedText)
        }
        pendingSendText = null
        editCommitInFlight = false
        component.resetSendError()
      }
      SendState.Idle -> {
        // The send button clears only the in-memory draft and never the persisted one. The saved
        // copy is retired here, after the send has settled, so the text is not lost if the send
        // never completes.
        if (shouldRetirePersistedDraftOnSendIdle(pendingSendText)) {
          component.saveDraft("")
        }
        pendingSendText = null
        // The edit confirmation appears only after the send returns to Idle. A failed edit clears
        // the flag in the Failed branch and shows no confirmation.
        if (editCommitInFlight) {
          editCommitInFlight = false
          toastHostState.show(ChatToastMessage(ChatToastVariant.Info, messageEditedConfirmationToastText()))
        }
      }
      SendState.Sending -> Unit
    }
  }

  LaunchedEffect(mediaDownloadState) {
    when (val current = mediaDownloadState) {
      is MediaDownloadUiState.Error -> {
        toastHostState.show(ChatToastMessage(ChatToastVariant.Error, current.message))
        component.dismissMediaDownloadNotice()
      }
      MediaDownloadUiState.Idle, is MediaDownloadUiState.Ready, is MediaDownloadUiState.Downloading -> Unit
    }
  }

  var searchBarVisible by remember { mutableStateOf(false) }
  val threadSearchQuery by component.threadSearchQuery.collectAsState()
  val filteredMessages by component.filteredMessages.collectAsState()
  val conversationSnapshot by component.conversation.collectAsState()
  val peerPresenceSnapshot by component.peerPresence.collectAsState()
  val peerTypingSnapshot by component.peerTyping.collectAsState()
  val reactions by component.reactions.collectAsState()

  Surface(
    modifier = modifier.fillMaxSize(),
    color = MidavelChat.colors.background,
  ) {
    Box(modifier = Modifier.fillMaxSize()) {
      Column(modifier = Modifier.fillMaxSize()) {
        ThreadHeader(
          threadHeaderTitle(conversationSnapshot, component.conversationId),
          threadHeaderSubtitle(
            conversation = conversationSnapshot,
            nowMs = liveNowMs,
            peerOnline = peerPresenceSnapshot?.online,
            peerLastSeenBucketMs = peerPresenceSnapshot?.lastSeenBucketMs,
            peerTyping = peerTypingSnapshot,
          ),
          effectiveMuted(
            conversationSnapshot?.muted == true,
            conversationSnapshot?.mutedUntilMs,
            liveNowMs,
          ),
          component::goBack,
          component::onCallVoice,
          component::onCallVideo,
          {
            // Hiding the bar also clears the query, so no filter stays applied while the bar is
            // closed.
            searchBarVisible = !searchBarVisible
            if (!searchBarVisible) {
              component.setThreadSearchQuery("")
            }
          },
          searchBarVisible,
          { showHeaderActions = true },
          conversationSnapshot.let { snap ->
            if (snap != null && snap.kind == Kind.Group && snap.memberUserIds.isNotEmpty()) {
              { showMembersSheet = true }
            } else {
              null
            }
          },
          if (canRenameFromHeaderTitle(conversationSnapshot)) {
            { showRenameDialog = true }
          } else {
            null
          },
        )

        if (searchBarVisible) {
          // Matches are ordered newest first, the same order as the reversed list, so index 0 is
          // the newest match and moving to "Older" raises the index.
          val matchedMessageIds = remember(filteredMessages) {
            filteredMessages.sortedByDescending { it.sentAtMs }.map { it.id }
          }
          // The position goes back to the first match whenever the query or the set of matches
          // changes, so it never points past the end of a shorter list.
          var currentSearchMatchIndex by remember(threadSearchQuery, matchedMessageIds) { mutableStateOf(0) }
          ChatTextField(
            value = threadSearchQuery,
            onValueChange = component::setThreadSearchQuery,
            modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.sm),
            placeholder = chatThreadSearchPlaceholder(),
            trailingIcon = if (threadSearchQuery.isNotEmpty()) {
              {
                ChatIconButton(
                  onClick = { component.setThreadSearchQuery("") },
                  contentDescription = "Clear search",
                  size = ChatIconButtonSize.Sm,
                ) { Text("\u2715") }
              }
            } else {
              null
            },
            imeAction = ImeAction.Search,
            onImeAction = {
              val next = nextSearchMatchIndex(currentSearchMatchIndex, matchedMessageIds.size, SearchNavDirection.Older)
              if (next != null) {
                currentSearchMatchIndex = next
                component.requestScrollToMessage(matchedMessageIds[next])
              }
            },
          )
          // An empty result gets a count label instead of a position label, because a position
          // such as "1 of 0" has no meaning.
          if (threadSearchQuery.isNotBlank() && matchedMessageIds.isEmpty()) {
            Text(
              text = threadSearchMatchCountLabel(threadSearchQuery, 0) ?: "",
              modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.xs),
              color = MidavelChat.colors.textMuted,
              style = MidavelChat.typography.labelSmall,
            )
          } else if (threadSearchQuery.isNotBlank() && matchedMessageIds.isNotEmpty()) {
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.xs),
              horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(
                text = threadSearchPositionLabel(currentSearchMatchIndex, matchedMessageIds.size) ?: "",
                modifier = Modifier.weight(1f),
                color = MidavelChat.colors.textMuted,
                style = MidavelChat.typography.labelSmall,
              )
              ChatIconButton(
                onClick = {
                  val next = nextSearchMatchIndex(currentSearchMatchIndex, matchedMessageIds.size, SearchNavDirection.Older)
                  if (next != null) {
                    currentSearchMatchIndex = next
                    component.requestScrollToMessage(matchedMessageIds[next])
                  }
                },
                contentDescription = chatThreadSearchPreviousMatchContentDescription(),
                size = ChatIconButtonSize.Sm,
              ) { Text("\u2191") }
              ChatIconButton(
                onClick = {
                  val next = nextSearchMatchIndex(currentSearchMatchIndex, matchedMessageIds.size, SearchNavDirection.Newer)
                  if (next != null) {
                    currentSearchMatchIndex = next
                    component.requestScrollToMessage(matchedMessageIds[next])
                  }
                },
                contentDescription = chatThreadSearchNextMatchContentDescription(),
                size = ChatIconButtonSize.Sm,
              ) { Text("\u2193") }
            }
          }
        }

        val visibleMessages = filteredMessages
        // Rows are grouped oldest first, then reversed for the reverse layout. Grouping is
        // recomputed when liveNowMs ticks, so time-relative labels stay current.
        val sortedNewestLast = remember(visibleMessages) { visibleMessages.sortedBy { it.sentAtMs } }
        val nowMs = liveNowMs
        val groupedAscending = remember(sortedNewestLast, nowMs) { groupChatThreadRows(sortedNewestLast, nowMs) }
        // The list uses reverseLayout, so rows are fed newest first.
        val reversed = remember(groupedAscending) { groupedAscending.asReversed() }
        // Grouping flags come from the sorted messages, not from the rows, so they do not depend
        // on date headers or other rows inserted by grouping.
        val groupingFlags = remember(sortedNewestLast) { computeGroupingFlags(sortedNewestLast) }
        // The rows are published only after a composition succeeds, so jump and sticky-date
        // lookups never see rows from a composition that was thrown away.
        SideEffect { rowsForJumpLookup.value = reversed }

        // "No messages at all" is handled apart from "no messages pass the search filter", so each
        // case gets its own empty view.
        if (messages.isEmpty()) {
          EmptyThread(Modifier.weight(1f).fillMaxWidth())
        } else if (visibleMessages.isEmpty()) {
          Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              text = chatThreadSearchNoMatchesLabel(),
              color = MidavelChat.colors.textMuted,
              style = MidavelChat.typography.bodyMedium,
            )
          }
        } else {
          LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = messageListState,
            contentPadding = PaddingValues(vertical = MidavelChat.spacing.sm),
            reverseLayout = true,
          ) {
            // Row keys must be unique in a LazyColumn. Jump requests and the pulse highlight carry a
            // message id, so they match against the Message row's message id, not the key.
            items(reversed, key = { it.key }) { row ->
              val pulseTint by animateColorAsState(
                targetValue = if (row is ChatThreadRow.Message && row.message.id == pulseHighlightMessageId) {
                  pulseHighlightTint(MidavelChat.colors.primary)
                } else {
                  Color.Transparent
                },
                animationSpec = tween(durationMillis = PULSE_FADE_OUT_MS),
              )
              ChatThreadRowItem(
                row = row,
                selfDeviceId = selfDeviceId,
                allMessages = messages,
                groupingFlags = groupingFlags,
                searchQuery = threadSearchQuery,
                highlightTint = pulseTint,
                mediaDownloadState = mediaDownloadState,
                expandedTimestampMessageId = expandedTimestampMessageId,
                reactions = reactions,
                onToggleTimestamp = { id ->
                  expandedTimestampMessageId = if (expandedTimestampMessageId == id) null else id
                },
                onLongPress = { message -> pendingMessageActions = message },
                onOpenUrl = { url ->
                  coroutineScope.launch {
                    if (!urlOpener.openUrl(url)) {
                      toastHostState.show(ChatToastMessage(ChatToastVariant.Error, urlOpenFailedToastText()))
                    }
                  }
                },
                onOpenMedia = { message -> coroutineScope.launch { component.downloadAttachment(message.id) } },
                onReact = { message, emoji ->
                  component.toggleReaction(message.id, emoji)
                  coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, emoji)) }
                },
              )
            }
          }
        }

        val pendingReplyTargetId by component.pendingReplyToMessageId.collectAsState()
        val replyPreview = resolveReplyPreview(pendingReplyTargetId, messages)
        val pendingEditTargetId by component.pendingEditMessageId.collectAsState()
        val editPreview = resolveReplyPreview(pendingEditTargetId, messages)
        ComposeBar(
          draft,
          { next ->
            val previousLength = draft.length
            val nextLength = next.length
            if (detectPasteJump(previousLength, nextLength)) {
              val pastedChars = nextLength - previousLength
              coroutineScope.launch {
                toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Pasted $pastedChars characters"))
              }
            }
            draft = next
            // The draft is persisted on every keystroke, so the saved copy follows the field
            // closely.
            coroutineScope.launch { component.saveDraft(next) }
            component.notifyTyping()
          },
          sendState,
          attachmentState,
          replyPreview,
          editPreview,
          { component.setReplyToMessage(null) },
          pendingReplyTargetId?.let { targetId -> { component.requestScrollToMessage(targetId) } },
          pendingEditTargetId?.let { targetId -> { component.requestScrollToMessage(targetId) } },
          {
            component.setEditMessage(null)
            draft = ""
            coroutineScope.launch { component.saveDraft("") }
          },
          { showAttachmentSheet = true },
          { coroutineScope.launch { component.recordVoiceNote() } },
          {
            // Surrounding whitespace is trimmed before sending. A ready attachment allows a send
            // with empty text.
            val toSend = draft.trim()
            val hasReadyAttachment = attachmentState is AttachmentUiState.Ready
            if (toSend.isNotEmpty() || hasReadyAttachment) {
              // Both flags are set before the send is launched, so the Failed or Idle handling
              // that follows can see them.
              editCommitInFlight = pendingEditTargetId != null
              pendingSendText = toSend
              draft = ""
              coroutineScope.launch { component.send(toSend) }
            }
          },
        )
      }

      // Shown once the user has scrolled away from the newest message.
      val showJumpToNewest = messages.isNotEmpty() &&
        (messageListState.firstVisibleItemIndex > 0 || messageListState.firstVisibleItemScrollOffset > 0)
      if (showJumpToNewest) {
        val newerCount = countNewerMessagesAboveViewport(
          rowsForJumpLookup.value,
          messageListState.firstVisibleItemIndex,
        )
        JumpToNewestFab(
          { coroutineScope.launch { messageListState.animateScrollToItem(0) } },
          jumpToNewestFabLabel(newerCount),
          Modifier
            .align(Alignment.BottomEnd)
            .padding(end = MidavelChat.spacing.lg, bottom = MidavelChat.spacing.xl + MidavelChat.spacing.xl),
        )
      }

      // Under reverseLayout, the last visible item is the one highest on screen, so its date is
      // the one to pin. The value is -1 when nothing is laid out.
      val stickyDateLabel by remember(messageListState) {
        derivedStateOf {
          topVisibleDateHeaderLabel(
            rowsForJumpLookup.value,
            messageListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
          )
        }
      }
      val stickyDateLabelSnapshot = stickyDateLabel
      if (messages.isNotEmpty() && stickyDateLabelSnapshot != null) {
        ChatThreadStickyDatePill(
          stickyDateLabelSnapshot,
          Modifier
            .align(Alignment.TopCenter)
            .padding(top = MidavelChat.spacing.sm),
        )
      }

      // The toast host is placed after the content in the Box, so it draws on top of the list and
      // the compose bar.
      ChatToastHost(toastHostState, Modifier.fillMaxSize())

      AttachmentSheet(
        showAttachmentSheet,
        { showAttachmentSheet = false },
        { kind ->
          showAttachmentSheet = false
          coroutineScope.launch { component.attemptAttachment(kind) }
        },
      )

      // The export helpers set the action marker for the duration of the call, which lets the
      // preview show which export is running, and toast the result once the call returns.
      MediaPreviewModal(
        mediaDownloadState as? MediaDownloadUiState.Ready,
        mediaExportAction.value,
        component::dismissMediaDownloadNotice,
        { coroutineScope.launch { playVoiceNoteMediaExport(component, toastHostState, mediaExportAction) } },
        { coroutineScope.launch { openAttachmentMediaExport(component, toastHostState, mediaExportAction) } },
        { coroutineScope.launch { saveAttachmentMediaExport(component, toastHostState, mediaExportAction) } },
      )
    }
  }

  val activeMessage = pendingMessageActions
  if (activeMessage != null) {
    // Only outgoing text messages can be edited. Media messages and empty texts are excluded.
    val activeCanEdit = bubbleSideFor(activeMessage, selfDeviceId) == ChatBubbleSide.Outgoing &&
      activeMessage.mediaRef == null && activeMessage.plaintext.isNotEmpty()
    val firstUrl = extractFirstUrl(activeMessage.plaintext)
    MessageActionsDialog(
      activeMessage,
      activeCanEdit,
      {
        clipboardManager.setText(AnnotatedString(activeMessage.plaintext))
        pendingMessageActions = null
        coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Copied")) }
      },
      firstUrl?.let { url ->
        {
          clipboardManager.setText(AnnotatedString(url.url))
          pendingMessageActions = null
          coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Link copied")) }
        }
      },
      {
        component.setMessageStarred(activeMessage.id, !activeMessage.starred)
        pendingMessageActions = null
        coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Starred messages updated")) }
      },
      {
        component.setReplyToMessage(activeMessage.id)
        pendingMessageActions = null
      },
      {
        component.setEditMessage(activeMessage.id)
        // Starting an edit replaces the current draft with the message text and persists it, so
        // any unsent draft is overwritten.
        draft = activeMessage.plaintext
        coroutineScope.launch { component.saveDraft(activeMessage.plaintext) }
        pendingMessageActions = null
      },
      {
        pendingMessageInfo = activeMessage
        pendingMessageActions = null
      },
      {
        pendingMessageDelete = activeMessage
        pendingMessageActions = null
      },
      { pendingMessageActions = null },
    )
  }
  val activeInfoMessage = pendingMessageInfo
  if (activeInfoMessage != null) {
    MessageInfoDialog(activeInfoMessage, { pendingMessageInfo = null })
  }
  val activeDeleteMessage = pendingMessageDelete
  if (activeDeleteMessage != null) {
    AlertDialog(
      onDismissRequest = { pendingMessageDelete = null },
      confirmButton = {
        TextButton(
          onClick = {
            component.deleteMessage(activeDeleteMessage.id)
            pendingMessageDelete = null
            coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Message deleted")) }
          },
        ) { Text("Delete") }
      },
      dismissButton = {
        TextButton(onClick = { pendingMessageDelete = null }) { Text("Cancel") }
      },
      title = { Text("Delete message?") },
      text = { Text("This message will be deleted.") },
    )
  }
  // The dialog's actions use this value as it was at composition. Pin and archive toggle from this
  // value, not from a fresh read.
  val headerActionsConversation = conversationSnapshot
  if (showHeaderActions) {
    ThreadHeaderActionsDialog(
      headerActionsConversation?.pinned == true,
      effectiveMuted(
        headerActionsConversation?.muted == true,
        headerActionsConversation?.mutedUntilMs,
        liveNowMs,
      ),
      headerActionsConversation?.archived == true,
      headerActionsConversation != null,
      headerActionsConversation?.kind,
      headerActionsConversation?.kind == Kind.Group,
      {
        showHeaderActions = false
        if (headerActionsConversation != null) {
          val pinned = !headerActionsConversation.pinned
          component.setPinned(pinned)
          coroutineScope.launch {
            toastHostState.show(ChatToastMessage(ChatToastVariant.Info, if (pinned) "Pinned" else "Unpinned"))
          }
        }
      },
      {
        showHeaderActions = false
        // Muted status is judged with the expiry and the current time, so an expired timed mute
        // counts as unmuted and opens the duration picker.
        val muted = effectiveMuted(
          headerActionsConversation?.muted == true,
          headerActionsConversation?.mutedUntilMs,
          liveNowMs,
        )
        if (muted) {
          component.setMuted(false)
          coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Unmuted")) }
        } else {
          showMuteDurationPicker = true
        }
      },
      {
        showHeaderActions = false
        if (headerActionsConversation != null) {
          val archived = !headerActionsConversation.archived
          component.setArchived(archived)
          coroutineScope.launch {
            toastHostState.show(ChatToastMessage(ChatToastVariant.Info, if (archived) "Archived" else "Unarchived"))
          }
        }
      },
      {
        showHeaderActions = false
        showStarredSheet = true
      },
      {
        showHeaderActions = false
        showRenameDialog = true
      },
      {
        showHeaderActions = false
        showClearConfirm = true
      },
      {
        showHeaderActions = false
        showLeaveGroupConfirm = true
      },
      {
        showHeaderActions = false
        showDeleteConfirm = true
      },
      { showHeaderActions = false },
    )
  }
  if (showClearConfirm) {
    AlertDialog(
      onDismissRequest = { showClearConfirm = false },
      confirmButton = {
        TextButton(
          onClick = {
            component.clearMessages()
            showClearConfirm = false
            coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Chat cleared")) }
          },
        ) { Text("Clear") }
      },
      dismissButton = {
        TextButton(onClick = { showClearConfirm = false }) { Text("Cancel") }
      },
      title = { Text("Clear chat?") },
      text = { Text("All messages in this chat will be removed.") },
    )
  }
  if (showMembersSheet) {
    val membersConversation = conversationSnapshot
    val isGroup = membersConversation?.kind == Kind.Group
    // This subscription exists only while the sheet is shown.
    val membersSheetSelfUserId by component.selfUserId.collectAsState()
    ThreadMembersSheet(
      memberRowsForSheet(membersConversation),
      isGroup,
      isGroup,
      membersSheetSelfUserId,
      { userId ->
        if (conversationSnapshot?.memberUserIds?.contains(userId) != true) {
          component.addGroupMember(userId)
          coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Member added")) }
        }
      },
      { memberUserId -> pendingRemoveMember = memberUserId },
      { userId ->
        showMembersSheet = false
        component.startOneOnOneWithPeer(userId)
        coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Opening chat")) }
      },
      { userId ->
        clipboardManager.setText(AnnotatedString(userId))
        coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Copied")) }
      },
      { showMembersSheet = false },
    )
  }
  if (showStarredSheet) {
    // The starred list is collected only while the sheet is open.
    val starred = component.starredMessages.collectAsState().value
    StarredMessagesSheet(
      starred,
      { messageId ->
        showStarredSheet = false
        component.requestScrollToMessage(messageId)
      },
      { messageId ->
        component.setMessageStarred(messageId, false)
        coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Removed from starred")) }
      },
      { showStarredSheet = false },
    )
  }
  if (showRenameDialog) {
    // The draft title is keyed on the stored title, so it resets if the conversation's title
    // changes while the dialog is open.
    val seedTitle = headerActionsConversation?.title ?: ""
    var draftTitle by remember(seedTitle) { mutableStateOf(seedTitle) }
    val renameCopy = renameDialogCopyFor(headerActionsConversation?.kind)
    AlertDialog(
      onDismissRequest = { showRenameDialog = false },
      confirmButton = {
        TextButton(
          onClick = {
            val normalised = draftTitle.trim().takeIf { it.isNotEmpty() }
            component.setTitle(normalised)
            showRenameDialog = false
            coroutineScope.launch {
              toastHostState.show(
                ChatToastMessage(
                  ChatToastVariant.Info,
                  if (normalised == null) "Title cleared" else "Renamed to $normalised",
                ),
              )
            }
          },
        ) { Text("Save") }
      },
      dismissButton = {
        TextButton(onClick = { showRenameDialog = false }) { Text("Cancel") }
      },
      title = { Text(renameCopy.title) },
      text = {
        ChatTextField(
          value = draftTitle,
          onValueChange = { next -> draftTitle = next.take(MAX_GROUP_TITLE_LENGTH) },
          placeholder = renameCopy.placeholder,
          singleLine = true,
        )
      },
    )
  }
  if (showDeleteConfirm) {
    AlertDialog(
      onDismissRequest = { showDeleteConfirm = false },
      confirmButton = {
        TextButton(
          onClick = {
            component.deleteConversation()
            showDeleteConfirm = false
          },
        ) { Text("Delete") }
      },
      dismissButton = {
        TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") }
      },
      title = { Text("Delete chat?") },
      text = { Text("This chat will be deleted.") },
    )
  }
  if (showLeaveGroupConfirm) {
    AlertDialog(
      onDismissRequest = { showLeaveGroupConfirm = false },
      confirmButton = {
        TextButton(
          onClick = {
            component.leaveGroup()
            showLeaveGroupConfirm = false
          },
        ) { Text("Leave") }
      },
      dismissButton = {
        TextButton(onClick = { showLeaveGroupConfirm = false }) { Text("Cancel") }
      },
      title = { Text("Leave group?") },
      text = { Text("You will no longer receive messages from this group.") },
    )
  }
  if (showMuteDurationPicker) {
    MuteDurationPickerDialog(
      onPick = { option ->
        showMuteDurationPicker = false
        val durationMs = muteDurationOptionMs(option)
        if (durationMs == null) {
          component.setMuted(true)
        } else {
          component.muteForDuration(durationMs)
        }
        coroutineScope.launch {
          toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Muted: ${muteDurationOptionLabel(option)}"))
        }
      },
      onDismiss = { showMuteDurationPicker = false },
    )
  }
  val removeMemberTarget = pendingRemoveMember
  if (removeMemberTarget != null) {
    AlertDialog(
      onDismissRequest = { pendingRemoveMember = null },
      confirmButton = {
        TextButton(
          onClick = {
            component.removeGroupMember(removeMemberTarget)
            pendingRemoveMember = null
            coroutineScope.launch { toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Member removed")) }
          },
        ) { Text("Remove") }
      },
      dismissButton = {
        TextButton(onClick = { pendingRemoveMember = null }) { Text("Cancel") }
      },
      title = { Text("Remove member?") },
      text = { Text("This member will be removed from the group.") },
    )
  }
}

private fun archiveToggleClick(
    headerActionsConversation: Conversation?,
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    showHeaderActionsDelegate: MutableState<Boolean>,
    toastHostState: ChatToastHostState,
) {
    // Toggles the current state. A null conversation or a null flag counts as not archived, so the
    // click archives.
    val target = headerActionsConversation?.archived != true
    component.setArchived(target)
    writeShowHeaderActions(showHeaderActionsDelegate, false)
    // The toast runs in the scope, so the click handler returns without waiting for it.
    coroutineScope.launch {
        // The toast gets the same target that was sent to the component, so it matches the
        // requested state rather than a re-read one.
        showChatArchiveToggleToast(toastHostState, target)
    }
}

private fun readMembersSheetSelfUserId(membersSheetSelfUserIdDelegate: State<String?>): String? = membersSheetSelfUserIdDelegate.value

private fun onMemberPicked(
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    showMembersSheetDelegate: MutableState<Boolean>,
    memberUserId: String,
) {
    component.startOneOnOneWithPeer(memberUserId)
    coroutineScope.launch {
        showStartOneOnOneToast(toastHostState)
    }
    writeShowMembersSheet(showMembersSheetDelegate, false)
}

private fun onPeerIdSubmitted(
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    conversationSnapshotDelegate: State<Conversation?>,
    toastHostState: ChatToastHostState,
    rawInput: String,
) {
    val v = validatePeerUserIdInput(rawInput)
    // Input that fails validation is dropped with no call and no toast. Only the trimmed form is
    // classified and sent.
    if (v is PeerUserIdValidation.Valid) {
        val rosterSnapshot =
            readConversationSnapshot(conversationSnapshotDelegate)
                ?.memberUserIds
                .orEmpty()
        // The outcome is classified against the roster as it was before the add, so the toast
        // reflects whether the user was already a member. A missing conversation counts as an
        // empty roster.
        val outcome = classifyAddMember(rosterSnapshot, v.trimmed)
        component.addGroupMember(v.trimmed)
        coroutineScope.launch {
            showAddMemberToast(toastHostState, outcome)
        }
    }
}

private fun onRowCopied(
    clipboardManager: androidx.compose.ui.platform.ClipboardManager,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    row: String,
) {
    // The copy happens before the toast is launched, so the toast only appears after the text is
    // on the clipboard.
    clipboardManager.setText(AnnotatedString(row))
    coroutineScope.launch {
        showMemberIdCopiedToast(toastHostState)
    }
}

private fun onStarredMessageJump(
    component: ChatThreadComponent,
    showStarredSheetDelegate: MutableState<Boolean>,
    messageId: String,
) {
    // The sheet is hidden before the scroll is requested, so the sheet does not cover the message
    // being jumped to.
    writeShowStarredSheet(showStarredSheetDelegate, false)
    component.requestScrollToMessage(messageId)
}

private fun onStarredMessageUnstar(
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    messageId: String,
) {
    component.setMessageStarred(messageId, starred = false)
    coroutineScope.launch {
        showUnstarMessageToast(toastHostState)
    }
}

private fun readDraftTitle(draftTitleDelegate: MutableState<String>): String = draftTitleDelegate.value

private fun writeDraftTitle(draftTitleDelegate: MutableState<String>, s: String) {
    draftTitleDelegate.value = s
}

@Composable
private fun ThreadMembersSheet(
    rows: List<String>,
    canAddMember: Boolean,
    canRemoveMembers: Boolean,
    selfUserId: String?,
    onAddMember: (String) -> Unit,
    onRequestRemoveMember: (String) -> Unit,
    onLongPressRow: (String) -> Unit,
    onCopyRow: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft is remembered outside the Dialog, so it starts empty whenever this sheet enters
    // composition.
    val addMemberDraftDelegate = remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(MidavelChat.spacing.md),
            color = MidavelChat.colors.surface,
        ) {
            ThreadMembersSheetContent(rows, selfUserId, onLongPressRow, onCopyRow, canAddMember, onDismiss, canRemoveMembers, onRequestRemoveMember, addMemberDraftDelegate, onAddMember)
        }
    }
}

@Composable
private fun StarredMessagesSheet(messages: List<ChatMessage>, onJumpToMessage: (String) -> Unit, onUnstarMessage: (String) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(MidavelChat.spacing.md),
            color = MidavelChat.colors.surface,
        ) {
            StarredMessagesSheetContent(messages, onJumpToMessage, onUnstarMessage, onDismiss)
        }
    }
}

internal fun readAddMemberDraft(addMemberDraftDelegate: MutableState<String>): String = addMemberDraftDelegate.value

internal fun writeAddMemberDraft(addMemberDraftDelegate: MutableState<String>, s: String) {
    addMemberDraftDelegate.value = s
}

/**
 * Rows call only their own callback, never onDismiss, so the dialog stays open after an action
 * unless the caller hides it.
 */
@Composable
private fun ThreadHeaderActionsDialog(
    pinned: Boolean,
    muted: Boolean,
    archived: Boolean,
    canRename: Boolean,
    kind: Kind?,
    canLeaveGroup: Boolean,
    onTogglePinned: () -> Unit,
    onToggleMuted: () -> Unit,
    onToggleArchived: () -> Unit,
    onShowStarred: () -> Unit,
    onRename: () -> Unit,
    onClear: () -> Unit,
    onLeaveGroup: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss, the same as the Cancel row.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(MidavelChat.spacing.md),
            color = MidavelChat.colors.surface,
        ) {
            ThreadHeaderActionsContent(
                pinned, onTogglePinned, muted, onToggleMuted, archived, onToggleArchived, onShowStarred,
                canRename, kind, onRename, onClear, canLeaveGroup, onLeaveGroup, onDelete, onDismiss,
            )()
        }
    }
}

/**
 * The click target spans the full row width, including padding, not just the text.
 */
@Composable
internal fun ThreadHeaderActionRow(label: String, onClick: () -> Unit, isDestructive: Boolean = false) {
    val textColor = if (isDestructive) MidavelChat.colors.danger else MidavelChat.colors.text
    Text(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
        text = label,
        color = textColor,
        style = MidavelChat.typography.bodyMedium,
    )
}

/**
 * Tap and long press are separate actions; the preview is cut to three lines and the timestamp to
 * one.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StarredMessageRow(preview: String, timestamp: String, onClick: () -> Unit, onLongClick: () -> Unit) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
        verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = preview,
            color = MidavelChat.colors.text,
            maxLines = STARRED_PREVIEW_MAX_LINES,
            style = MidavelChat.typography.bodyMedium,
        )
        Text(
            text = timestamp,
            color = MidavelChat.colors.textMuted,
            maxLines = 1,
            style = MidavelChat.typography.labelSmall,
        )
    }
}

// Voice notes show only their label; other media append the attachment label to any text.
fun starredMessagePreview(message: ChatMessage): String =
    when {
        // Voice is checked first, so a voice note shows only its label and any text it carries is
        // dropped; moving this below the blank check would change that.
        message.mediaRef != null && isVoiceMediaContentType(message.mediaRef.contentType) -> mediaVoiceNoteReadyLabel()
        message.mediaRef != null && message.plaintext.isBlank() -> mediaAttachmentReadyLabel()
        // Text comes first, then a blank line, then the attachment label.
        message.mediaRef != null -> "${message.plaintext}\n\n${mediaAttachmentReadyLabel()}"
        else -> message.plaintext
    }

/**
 * onDismiss goes both to the Dialog, for back press or an outside tap, and to the content.
 */
@Composable
private fun MessageActionsDialog(
    message: ChatMessage,
    canEdit: Boolean,
    onCopy: () -> Unit,
    onCopyLink: (() -> Unit)?,
    onToggleStarred: () -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onInfo: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Copying is offered only for non-empty text messages without media.
    val showCopy = message.mediaRef == null && message.plaintext.isNotEmpty()
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(MidavelChat.spacing.md),
            color = MidavelChat.colors.surface,
        ) {
            MessageActionsDialogContent(
                showCopy = showCopy,
                onCopy = onCopy,
                onCopyLink = onCopyLink,
                onReply = onReply,
                canEdit = canEdit,
                onEdit = onEdit,
                message = message,
                onToggleStarred = onToggleStarred,
                onInfo = onInfo,
                onDelete = onDelete,
                onDismiss = onDismiss,
            )
        }
    }
}

@Composable
private fun MessageInfoDialog(
    message: ChatMessage,
    onDismiss: () -> Unit,
) {
    // Rows are built from the message outside the Dialog, on every composition of this function.
    val rows = messageInfoRowsFor(message)
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(MidavelChat.spacing.md),
            color = MidavelChat.colors.surface,
        ) {
            MessageInfoDialogContent(rows = rows, onDismiss = onDismiss)
        }
    }
}

@Composable
private fun MessageInfoRow(
    label: String,
    value: String,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all leftover width, so the value keeps its natural width at the row's
        // end and a long label is squeezed first.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MidavelChat.colors.textSecondary,
            style = MidavelChat.typography.bodyMedium,
        )
        // The value is limited to one line, so a long value is cut off rather than wrapping and
        // making the row taller.
        Text(
            text = value,
            color = MidavelChat.colors.text,
            maxLines = 1,
            style = MidavelChat.typography.bodyMedium,
        )
    }
}

@Composable
private fun MessageActionRow(
    label: String,
    onClick: () -> Unit,
    isDestructive: Boolean = false,
) {
    val color = if (isDestructive) MidavelChat.colors.danger else MidavelChat.colors.text
    // clickable comes before padding so the padded area is also part of the touch target; swapping
    // them would shrink it to the text bounds.
    Text(
        text = label,
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.md),
        color = color,
        style = MidavelChat.typography.bodyMedium,
    )
}

/**
 * Rows of the message actions dialog. Copy needs text, Copy link a URL and Edit an own text
 * message, so those rows are left out when their condition fails.
 */
@Composable
private fun MessageActionsDialogContent(
    showCopy: Boolean,
    onCopy: () -> Unit,
    onCopyLink: (() -> Unit)?,
    onReply: () -> Unit,
    canEdit: Boolean,
    onEdit: () -> Unit,
    message: ChatMessage,
    onToggleStarred: () -> Unit,
    onInfo: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = MidavelChat.spacing.sm)) {
        Text(
            text = messageActionsDialogTitle(),
            modifier = Modifier.padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.sm),
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.titleMedium,
        )
        if (showCopy) {
            MessageActionRow(messageActionCopyLabel(), onCopy)
        }
        if (onCopyLink != null) {
            MessageActionRow(messageActionCopyLinkLabel(), onCopyLink)
        }
        MessageActionRow(messageActionReplyLabel(), onReply)
        if (canEdit) {
            MessageActionRow(messageActionEditLabel(), onEdit)
        }
        // The label names the action the tap takes, so a starred message offers Unstar.
        MessageActionRow(messageActionStarToggleLabel(message.starred), onToggleStarred)
        MessageActionRow(messageActionMessageInfoLabel(), onInfo)
        MessageActionRow(messageActionDeleteLabel(), onDelete, isDestructive = true)
        MessageActionRow(messageActionCancelLabel(), onDismiss)
    }
}

/** One label and value per row, in the order [messageInfoRowsFor] gives them. */
@Composable
private fun MessageInfoDialogContent(
    rows: List<MessageInfoRowData>,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = MidavelChat.spacing.sm)) {
        Text(
            text = chatThreadMessageInfoDialogTitle(),
            modifier = Modifier.padding(horizontal = MidavelChat.spacing.lg, vertical = MidavelChat.spacing.sm),
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.titleMedium,
        )
        rows.forEach { row -> MessageInfoRow(row.label, row.value) }
        MessageActionRow(sheetCloseLabel(), onDismiss)
    }
}

/** One row of the message info dialog. */
internal data class MessageInfoRowData(
    val label: String,
    val value: String,
)

@Composable
internal fun ChatThreadDateHeader(label: String) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = MidavelChat.spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = MidavelChat.colors.textMuted,
            style = MidavelChat.typography.labelSmall,
        )
    }
}

@Composable
private fun ChatThreadStickyDatePill(
    label: String,
    modifier: Modifier = Modifier,
) {
    val pillShape = RoundedCornerShape(MidavelChat.radius.lg)
    Box(
        modifier =
            modifier
                .clip(pillShape)
                .background(MidavelChat.colors.surface, pillShape)
                .padding(horizontal = MidavelChat.spacing.md, vertical = MidavelChat.spacing.xs),
    ) {
        Text(
            text = label,
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.labelSmall,
        )
    }
}

/**
 * One row of the thread list: a date header, or a message bubble with its reactions. Tapping a
 * bubble opens a link under the finger, else opens its media, else shows its full time and the
 * reaction shortcuts; a long press opens the message actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatThreadRowItem(
    row: ChatThreadRow,
    selfDeviceId: String?,
    allMessages: List<ChatMessage>,
    groupingFlags: Map<String, Boolean>,
    searchQuery: String,
    highlightTint: Color,
    mediaDownloadState: MediaDownloadUiState,
    expandedTimestampMessageId: String?,
    reactions: Map<String, Set<String>>,
    onToggleTimestamp: (String) -> Unit,
    onLongPress: (ChatMessage) -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenMedia: (ChatMessage) -> Unit,
    onReact: (ChatMessage, String) -> Unit,
) {
    val message = when (row) {
        is ChatThreadRow.DateHeader -> {
            ChatThreadDateHeader(row.label)
            return
        }
        is ChatThreadRow.Message -> row.message
    }
    val side = bubbleSideFor(message, selfDeviceId)
    val downloading = (mediaDownloadState as? MediaDownloadUiState.Downloading)?.messageId == message.id
    val text = decorateForStarred(
        decorateWithEditedSuffix(
            decorateWithReplyQuote(
                bubbleTextFor(message, downloading).orEmpty(),
                resolveReplyPreview(message.replyToMessageId, allMessages),
            ),
            message.editedAtMs != null,
        ),
        message.starred,
    )
    val expanded = expandedTimestampMessageId == message.id
    val onTap = {
        if (message.mediaRef != null) onOpenMedia(message) else onToggleTimestamp(message.id)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(highlightTint)
            .combinedClickable(onClick = onTap, onLongClick = { onLongPress(message) }),
        horizontalAlignment = when (side) {
            ChatBubbleSide.Outgoing -> Alignment.End
            ChatBubbleSide.Incoming -> Alignment.Start
            ChatBubbleSide.System -> Alignment.CenterHorizontally
        },
    ) {
        ChatBubble(
            text = buildBubbleAnnotatedString(
                text,
                MidavelChat.colors.primary,
                searchQuery,
                MidavelChat.colors.primarySoft,
            ),
            side = side,
            timestamp = if (expanded) formatFullTimestamp(message.sentAtMs) else formatTimestamp(message.sentAtMs),
            receipt = if (side == ChatBubbleSide.Outgoing) {
                deriveReceipt(message.deliveredAtMs, message.readAtMs)
            } else {
                ChatBubbleReceipt.None
            },
            // Only text with a link takes offset taps, so other bubbles keep the row's tap.
            onTextOffsetTap = if (hasUrl(text)) {
                { offset -> findUrlAtOffset(text, offset)?.let { onOpenUrl(it.url) } ?: onTap() }
            } else {
                null
            },
            emphasised = message.mediaRef == null && isEmojiOnlyText(message.plaintext),
            groupedWithPrevious = groupingFlags[message.id] == true,
        )
        val messageReactions = reactions[message.id].orEmpty()
        if (messageReactions.isNotEmpty()) {
            Text(
                text = messageReactions.joinToString(" "),
                modifier = Modifier.padding(horizontal = MidavelChat.spacing.md),
                style = MidavelChat.typography.bodyMedium,
            )
        }
        if (expanded && side != ChatBubbleSide.System) {
            EmojiShortcutRow(onTapEmoji = { emoji -> onReact(message, emoji) })
        }
    }
}

/**
 * Which side of the thread a row sits on. [ChatBubbleSide.System] (an "X joined"
 * divider) centres full-width; otherwise senderDeviceId vs [selfDeviceId] split
 * Incoming (left) from Outgoing (right).
 */
fun bubbleSideFor(
    message: ChatMessage,
    selfDeviceId: String?,
): ChatBubbleSide =
    when {
        // The system check runs first, so a system row sent from this device still centres instead
        // of going right.
        message.kind == "system" -> ChatBubbleSide.System
        // The null guard keeps a message with no senderDeviceId from matching a self id that is
        // not known yet; until it is known, every non-system row is Incoming.
        selfDeviceId != null && message.senderDeviceId == selfDeviceId -> ChatBubbleSide.Outgoing
        else -> ChatBubbleSide.Incoming
    }

/**
 * Row ids for the group-info member list. Only Group conversations carry a
 * roster ([Conversation.memberUserIds]); 1:1 and a not-yet-loaded conversation
 * get an empty list, so the header shows no member affordances for them.
 */
fun memberRowsForSheet(conversation: Conversation?): List<String> =
    when (conversation?.kind) {
        // The kind matched non-null, so conversation is smart-cast to non-null here.
        Kind.Group -> conversation.memberUserIds
        // No else branch, so adding a Kind value stops this from compiling until it is handled
        // here.
        Kind.OneOnOne, null -> emptyList()
    }

/**
 * Header title is the tappable affordance (opens group-info) for every
 * conversation kind — both 1:1 and group. Only a not-yet-loaded
 * conversation (null) is not renameable/openable yet.
 */
fun canRenameFromHeaderTitle(conversation: Conversation?): Boolean = conversation != null

/** 1:1 threads rename the caller-local override (a nickname); groups and an
 *  unknown kind rename the shared title. */
fun renameDialogCopyFor(kind: Kind?): RenameDialogCopy =
    when (kind) {
        Kind.OneOnOne ->
            RenameDialogCopy(
                title = chatThreadSetNicknameDialogTitle(),
                placeholder = chatThreadSetNicknameDialogPlaceholder(),
            )
        // A null kind gets the group copy, matching the shared-title rename.
        Kind.Group, null ->
            RenameDialogCopy(
                title = chatThreadRenameGroupDialogTitle(),
                placeholder = chatThreadRenameGroupDialogPlaceholder(),
            )
    }

fun chatThreadRenameGroupDialogTitle(): String = "Rename group"

fun chatThreadRenameGroupDialogPlaceholder(): String = "Group name"

fun chatThreadSetNicknameDialogTitle(): String = "Set nickname"

fun chatThreadSetNicknameDialogPlaceholder(): String = "Nickname"

/** Toast after a rename dialog confirm. A confirm that set a title reads as a
 *  saved 1:1 nickname or a renamed group; a confirm that left no title
 *  surfaces separately as "Title cleared". */
fun chatThreadRenameToastText(
    kind: Kind?,
    titleSetAfterSave: Boolean,
): String =
    when {
        // Checked before kind, so clearing a 1:1 nickname also shows "Title cleared" rather than
        // "Nickname saved".
        !titleSetAfterSave -> chatThreadRenameTitleClearedToastText()
        kind == Kind.OneOnOne -> chatThreadRenameNicknameSavedToastText()
        else -> chatThreadRenameGroupRenamedToastText()
    }

fun chatThreadRenameTitleClearedToastText(): String = "Title cleared"

fun chatThreadRenameNicknameSavedToastText(): String = "Nickname saved"

fun chatThreadRenameGroupRenamedToastText(): String = "Group renamed"

/**
 * Compose-bar character counter label for an in-progress draft, or null
 * when the draft is short enough that a counter would be visual noise.
 *
 * Format: `"$length/$max"`. Show threshold: `length >= warningThreshold`
 * (inclusive). Below warning length: null (hidden). At threshold: show.
 * Above max: show.
 */
fun composeBarLengthCounterLabel(
    length: Int,
    max: Int,
    warningThreshold: Int,
): String? {
    // With max 500 and threshold 400: 399 gives null, 400 gives "400/500", 520 gives "520/500".
    // Length is not clamped to max.
    if (length < warningThreshold) return null
    return "$length/$max"
}

/**
 * Exhaustive over ClipboardCopyKind, so a new kind needs its own toast text here.
 */
fun clipboardCopiedToastText(kind: ClipboardCopyKind): String =
    when (kind) {
        ClipboardCopyKind.MessageText -> clipboardMessageCopiedToastText()
        ClipboardCopyKind.MemberId -> clipboardIdCopiedToastText()
        ClipboardCopyKind.LinkUrl -> clipboardLinkCopiedToastText()
    }

/** No em dash. */
fun clipboardMessageCopiedToastText(): String = "Message copied"

fun clipboardIdCopiedToastText(): String = "ID copied"

fun clipboardLinkCopiedToastText(): String = "Link copied"

/**
 * Success toast for the group-info "Add member" flow.
 *
 * No em dash.
 */
fun addGroupMemberToastText(): String = "Member added"

/**
 * Pure classifier for the Add Member branch. Returns [AddMemberOutcome.AddedNew]
 * when the candidate id is non-blank and not on [rosterUserIds]; otherwise
 * [AddMemberOutcome.AlreadyMember]. A null or blank candidate is checked first.
 */
fun classifyAddMember(
    rosterUserIds: List<String>,
    candidateUserId: String?,
): AddMemberOutcome =
    when {
        // A null or blank candidate reads as AlreadyMember, so nothing is added and the toast says
        // "Already in group".
        candidateUserId.isNullOrBlank() -> AddMemberOutcome.AlreadyMember
        // Exact string match, so ids differing only in case or whitespace count as new.
        candidateUserId in rosterUserIds -> AddMemberOutcome.AlreadyMember
        else -> AddMemberOutcome.AddedNew
    }

fun addMemberToastTextFor(outcome: AddMemberOutcome): String =
    when (outcome) {
        AddMemberOutcome.AddedNew -> addMemberAddedNewToastText()
        AddMemberOutcome.AlreadyMember -> addMemberAlreadyInGroupToastText()
    }

/** No em dash. */
fun addMemberAddedNewToastText(): String = "Member added"

/** No em dash. */
fun addMemberAlreadyInGroupToastText(): String = "Already in group"

/**
 * Success toast for the group-info "Forget" (remove) flow.
 *
 * No em dash.
 */
fun removeGroupMemberToastText(): String = "Member removed"

/**
 * Success toast for the message-list "unstar" flow.
 */
fun unstarMessageToastText(): String = "Message unstarred"

/** Success toast for the message-list "star" flow. */
fun starMessageToastText(): String = "Message starred"

/** Branch the star / unstar confirmation by the post-toggle starred value. */
fun messageStarToggleToastText(starredAfterToggle: Boolean): String =
    if (starredAfterToggle) {
        starMessageToastText()
    } else {
        unstarMessageToastText()
    }

/**
 * Paste-detection helper. An EditText change is a paste event when the new
 * length exceeds the old by at least [threshold]. Shrinking or unchanged
 * lengths are never a paste.
 */
fun detectPasteJump(
    oldLength: Int,
    newLength: Int,
    threshold: Int = PASTE_DETECT_MIN_DELTA,
): Boolean = newLength > oldLength && (newLength - oldLength) >= threshold

/**
 * Emoji offered as one-tap shortcut chips in the compose bar.
 */
val EMOJI_QUICK_SHORTCUTS: List<String> = listOf(
    "❤️", "👍", "😂", "🎉", "😢", "🙏",
)

/**
 * Pure builder for the "Pasted N characters" toast. Singular `character` for
 * `chars == 1`; negative input clamps to zero.
 */
fun pasteDetectedToastText(chars: Int): String =
    if (chars == 1) "Pasted 1 character" else "Pasted ${chars.coerceAtLeast(0)} characters"

/**
 * Pure builder for the "Edit applied" confirmation toast.
 */
fun messageEditedConfirmationToastText(): String = "Edit applied"

/**
 * Pure builder for the "Message deleted" confirmation toast.
 */
fun messageDeletedConfirmationToastText(): String = "Message deleted"

/**
 * Pure seam for the message delete confirmation dialog title.
 */
fun messageDeleteConfirmTitle(): String = "Delete message?"

/**
 * Pure seam for the message delete confirmation dialog body — names the
 * destructive scope (this device only).
 */
fun messageDeleteConfirmBody(): String =
    "The message will be removed from this device. You can't undo this."

/**
 * Empty-state title shown when a conversation has no messages.
 */
fun emptyThreadTitle(): String = "No messages yet"

fun emptyThreadBody(): String =
    "Send the first message to start this conversation. Everything you send is end-to-end encrypted."

/**
 * Members sheet title with the member count; negative counts clamp to zero.
 */
fun membersSheetTitle(memberCount: Int): String {
    // A negative count renders as zero, so -3 gives "Members (0)".
    val safe = memberCount.coerceAtLeast(0)
    return if (safe == 1) "Members (1)" else "Members ($safe)"
}

fun membersSheetActionHint(): String = "Tap to copy ID · long-press to message"

fun membersSheetEmptyFallback(): String = "No members yet"

/**
 * Starred messages sheet title with the message count; negative counts clamp to zero.
 */
fun starredMessagesSheetTitle(messageCount: Int): String {
    // A negative count renders as zero, so -2 gives "Starred messages (0)".
    val safe = messageCount.coerceAtLeast(0)
    return if (safe == 1) "Starred messages (1)" else "Starred messages ($safe)"
}

fun starredMessagesSheetEmptyHint(): String =
    "No starred messages yet. Long-press a bubble + tap Star to save one."

fun threadHeaderStarredMessagesLabel(): String = "Starred messages"

fun threadHeaderLeaveGroupLabel(): String = "Leave group"

/**
 * Pure title builder for the message actions dialog.
 */
fun messageActionsDialogTitle(): String = "Message"

/**
 * Pure seam for the "Copy" entry on the message actions sheet.
 */
fun messageActionCopyLabel(): String = "Copy"

/**
 * Pure seam for the "Copy link" entry on the message actions sheet.
 */
fun messageActionCopyLinkLabel(): String = "Copy link"

/**
 * Pure seam for the "Reply" entry on the message actions sheet.
 */
fun messageActionReplyLabel(): String = "Reply"

/**
 * Pure seam for the "Edit" entry on the message actions sheet.
 */
fun messageActionEditLabel(): String = "Edit"

/**
 * Pure seam for the "Star" / "Unstar" entry on the message actions sheet:
 * `"Star"` for not-yet-starred rows, `"Unstar"` for already-starred rows.
 */
fun messageActionStarToggleLabel(starred: Boolean): String =
    if (starred) messageActionUnstarLabel() else messageActionStarLabel()

/** Helper half of [messageActionStarToggleLabel] for the not-yet-starred case. */
fun messageActionStarLabel(): String = "Star"

/** Helper half of [messageActionStarToggleLabel] for the already-starred case. */
fun messageActionUnstarLabel(): String = "Unstar"

fun messageActionMessageInfoLabel(): String = "Message info"

fun messageActionDeleteLabel(): String = "Delete"

fun messageActionCancelLabel(): String = "Cancel"

fun sheetCloseLabel(): String = "Close"

fun threadHeaderOverflowSheetTitle(): String = "Conversation"

fun threadHeaderBackContentDescription(): String = "Back to conversations"

fun threadHeaderBackGlyph(): String = "<"

fun threadHeaderAvatarContentDescription(): String = "Conversation avatar"

/** Picks the announce-label for the in-chat search toggle icon based on its
 *  current state: the announce names the action the user is about to take. */
fun threadHeaderSearchToggleContentDescription(searchVisible: Boolean): String =
    if (searchVisible) threadHeaderHideInChatSearchContentDescription()
    else threadHeaderShowSearchInChatContentDescription()

fun threadHeaderHideInChatSearchContentDescription(): String = "Hide in-chat search"

fun threadHeaderShowSearchInChatContentDescription(): String = "Search in chat"

fun threadHeaderMoreActionsContentDescription(): String = "More conversation actions"

fun threadHeaderMoreActionsGlyph(): String = "⋯"

fun composeBarAttachmentPreviewContentDescription(): String = "Attachment preview"

fun composeBarCancelEditContentDescription(): String = "Cancel edit"

fun composeBarCancelReplyContentDescription(): String = "Cancel reply"

fun composeBarAttachContentDescription(): String = "Attach a photo, document, or camera capture"

fun composeBarRecordVoiceNoteContentDescription(): String = "Record voice note"

fun composeBarSendContentDescription(): String = "Send message"

fun composeBarInsertEmojiContentDescription(emoji: String): String = "Insert emoji $emoji"

fun chatThreadSearchClearContentDescription(): String = "Clear in-chat search"

fun chatThreadSearchPreviousMatchContentDescription(): String = "Previous match (older)"

fun chatThreadSearchNextMatchContentDescription(): String = "Next match (newer)"

fun groupMemberRemoveGlyph(): String = "✕"

fun chatThreadSearchClearGlyph(): String = "✕"

fun composeBarCancelEditGlyph(): String = "✕"

fun composeBarCancelReplyGlyph(): String = "✕"

fun threadHeaderSearchToggleGlyph(searchVisible: Boolean): String =
    if (searchVisible) threadHeaderSearchToggleCloseGlyph() else threadHeaderSearchToggleOpenGlyph()

fun threadHeaderSearchToggleCloseGlyph(): String = "✕"

fun threadHeaderSearchToggleOpenGlyph(): String = "🔍"

fun groupMemberRemoveContentDescription(): String = "Remove member"

fun chatThreadMessageDeleteDialogCancelLabel(): String = "Cancel"

fun chatThreadClearChatDialogCancelLabel(): String = "Cancel"

fun chatThreadRenameDialogCancelLabel(): String = "Cancel"

fun chatThreadDeleteConversationDialogCancelLabel(): String = "Cancel"

fun chatThreadLeaveGroupDialogCancelLabel(): String = "Cancel"

fun chatThreadMuteDurationDialogCancelLabel(): String = "Cancel"

fun chatThreadRemoveMemberDialogCancelLabel(): String = "Cancel"

fun chatThreadMessageDeleteConfirmButtonLabel(): String = "Delete"

fun chatThreadClearChatConfirmButtonLabel(): String = "Clear"

fun chatThreadRenameConfirmButtonLabel(): String = "Save"

fun chatThreadDeleteConversationConfirmButtonLabel(): String = "Delete"

fun chatThreadLeaveGroupConfirmButtonLabel(): String = "Leave"

fun chatThreadRemoveMemberConfirmButtonLabel(): String = "Remove"

/** Title of the delete-conversation confirmation dialog. */
fun chatThreadDeleteConversationConfirmTitle(): String = "Delete conversation?"

/** Body of the delete-conversation confirmation dialog. */
fun chatThreadDeleteConversationConfirmBody(): String =
    "The conversation and all of its messages will be removed from this device. " +
        "This cannot be undone locally."

/** Title of the leave-group confirmation dialog. */
fun chatThreadLeaveGroupConfirmTitle(): String = "Leave group?"

/** Body of the leave-group confirmation dialog. */
fun chatThreadLeaveGroupConfirmBody(): String =
    "The group is removed from your device. You won't see new messages or be able to send " +
        "to this group. Other members keep the conversation."

/** Title of the remove-member confirmation dialog. */
fun chatThreadRemoveMemberConfirmTitle(): String = "Remove from group?"

/** Body of the remove-member confirmation dialog. */
fun chatThreadRemoveMemberConfirmBody(): String =
    "This removes the member from the group's roster on this device. They keep their own copy " +
        "of the conversation history; future messages you send won't reach them."

/**
 * Pure seam for the group-roster "Add" button label.
 */
fun chatThreadGroupAddMemberButtonLabel(): String = "Add"

/** Placeholder for the group-roster add-member input field. */
fun chatThreadGroupAddMemberPlaceholder(): String = "Add member by id"

fun chatThreadMessageInfoDialogTitle(): String = "Message info"

/** Glyph on the compose bar's voice-note button. */
fun composeBarVoiceNoteButtonGlyph(): String = "M"

/** Title of the attachment picker sheet. */
fun attachmentSheetTitle(): String = "Send attachment"

/** Label of the attachment sheet's photo row. */
fun attachmentSheetPhotoLabel(): String = "Photo"

/** Label of the attachment sheet's document row. */
fun attachmentSheetDocumentLabel(): String = "Document"

/** Label of the attachment sheet's camera row. */
fun attachmentSheetCameraLabel(): String = "Camera"

/** Letter glyph of the attachment sheet's photo row. */
fun attachmentSheetPhotoGlyph(): String = "P"

fun attachmentSheetDocumentGlyph(): String = "D"

fun attachmentSheetCameraGlyph(): String = "C"

/**
 * Pure predicate for the compose bar's emoji shortcuts row: shown only when the
 * draft is empty, nothing is being edited or replied to, and no attachment is
 * pending.
 */
fun shouldShowEmojiShortcuts(
    draft: String,
    editPreview: String?,
    replyPreview: String?,
    attachmentState: AttachmentUiState,
): Boolean = when {
    // Any one of these conditions hides the shortcuts, so their order doesn't change the result.
    draft.isNotEmpty() -> false
    editPreview != null -> false
    replyPreview != null -> false
    else -> when (attachmentState) {
        // Idle is the only attachment state that shows shortcuts. Because this when has no else, a
        // new attachment state won't compile here until it's listed.
        AttachmentUiState.Idle -> true
        is AttachmentUiState.Ready -> false
        is AttachmentUiState.Uploading -> false
        is AttachmentUiState.Error -> false
    }
}

/**
 * Pure builder for the action taken when a user taps one of the
 * [EMOJI_QUICK_SHORTCUTS] chips. Returns the new draft value; a space is
 * inserted unless the draft is empty or already ends in whitespace.
 */
fun appendEmojiToDraft(currentDraft: String, emoji: String): String = when {
    // An empty draft takes the emoji with no leading space.
    currentDraft.isEmpty() -> emoji
    // A draft ending in whitespace gets no extra space, so "hi " becomes "hi 👍" while "hi" also
    // becomes "hi 👍".
    currentDraft.last().isWhitespace() -> currentDraft + emoji
    else -> "$currentDraft $emoji"
}

/**
 * Collapses the muted flag and optional expiry into the rendered muted state.
 *
 *  - `muted = false` → `false` regardless of `mutedUntilMs`.
 *  - `muted = true, mutedUntilMs = null` → `true` (indefinite mute).
 *  - `muted = true, mutedUntilMs != null` → `now < mutedUntilMs`; at exactly
 *    `now == mutedUntilMs` the mute counts as expired.
 */
fun effectiveMuted(muted: Boolean, mutedUntilMs: Long?, nowMs: Long): Boolean {
    // An unmuted conversation ignores any leftover mutedUntilMs.
    if (!muted) return false
    // A muted flag with no expiry never lapses.
    if (mutedUntilMs == null) return true
    // Equality counts as expired, matching muteUntilLabel, which returns null for the same
    // instant.
    return nowMs < mutedUntilMs
}

/**
 * Formats [mutedUntilMs] as a label shown under the mute toggle:
 * `until 14:30` for a same-day expiry, `until tomorrow` for the next day,
 * `until Jun 12` for anything further out.
 *
 * Returns null when [mutedUntilMs] is null or not after [nowMs].
 * Days are compared by epoch day in [timeZone].
 */
fun muteUntilLabel(
    mutedUntilMs: Long?,
    nowMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String? {
    if (mutedUntilMs == null) return null
    // Same boundary as effectiveMuted: at exactly now the mute is expired, so no label shows.
    if (mutedUntilMs <= nowMs) return null
    // Both instants use the same timeZone so their local dates are comparable.
    val untilLocal = Instant.fromEpochMilliseconds(mutedUntilMs)
        .toLocalDateTime(timeZone)
    val nowLocal = Instant.fromEpochMilliseconds(nowMs)
        .toLocalDateTime(timeZone)
    val untilDate = untilLocal.date
    val nowDate = nowLocal.date
    // Days are compared by calendar date, not elapsed time. At 23:50 a mute ending at 00:10 shows
    // "until tomorrow" although only 20 minutes remain.
    val untilEpochDays = untilDate.toEpochDays()
    val nowEpochDays = nowDate.toEpochDays()
    return when {
        untilEpochDays == nowEpochDays -> {
            // Hour and minute are zero-padded, so 9:05 becomes "09:05", on a 24-hour clock.
            val hh = untilLocal.hour.toString().padStart(2, '0')
            val mm = untilLocal.minute.toString().padStart(2, '0')
            "until $hh:$mm"
        }
        // A gap of two or more days falls through to the month-and-day form.
        untilEpochDays - nowEpochDays == 1 -> "until tomorrow"
        else -> {
            // No year is shown, so an expiry more than a year away reads like one within the year.
            val monthAbbrev = muteUntilMonthAbbrev(untilLocal.month)
            "until $monthAbbrev ${untilLocal.dayOfMonth}"
        }
    }
}

/** Three-letter English month abbreviation used by [muteUntilLabel]. */
fun muteUntilMonthAbbrev(month: Month): String = when (month) {
    Month.JANUARY -> "Jan"
    Month.FEBRUARY -> "Feb"
    Month.MARCH -> "Mar"
    Month.APRIL -> "Apr"
    Month.MAY -> "May"
    Month.JUNE -> "Jun"
    Month.JULY -> "Jul"
    Month.AUGUST -> "Aug"
    Month.SEPTEMBER -> "Sep"
    Month.OCTOBER -> "Oct"
    Month.NOVEMBER -> "Nov"
    Month.DECEMBER -> "Dec"
    else -> month.name.lowercase()
        .replaceFirstChar { it.uppercase() }
        .take(3)
}

/** Asks how long to mute for, one button per [MuteDurationOption]; [onPick] gets the choice. */
@Composable
internal fun MuteDurationPickerDialog(onPick: (MuteDurationOption) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(chatThreadMuteDurationDialogCancelLabel()) }
        },
        title = { Text("Mute notifications") },
        text = {
            Column {
                for (option in MuteDurationOption.entries) {
                    TextButton(onClick = { onPick(option) }, modifier = Modifier.fillMaxWidth()) {
                        Text(muteDurationOptionLabel(option))
                    }
                }
            }
        },
    )
}

/** Display label for a [MuteDurationOption]. */
fun muteDurationOptionLabel(option: MuteDurationOption): String = when (option) {
    MuteDurationOption.EightHours -> muteDurationOption8HoursLabel()
    MuteDurationOption.OneDay -> muteDurationOption1DayLabel()
    MuteDurationOption.OneWeek -> muteDurationOption1WeekLabel()
    MuteDurationOption.Always -> muteDurationOptionAlwaysLabel()
}

/** [MuteDurationOption.EightHours] label. */
fun muteDurationOption8HoursLabel(): String = "8 hours"

/** [MuteDurationOption.OneDay] label. */
fun muteDurationOption1DayLabel(): String = "1 day"

/** [MuteDurationOption.OneWeek] label. */
fun muteDurationOption1WeekLabel(): String = "1 week"

/** [MuteDurationOption.Always] label. */
fun muteDurationOptionAlwaysLabel(): String = "Always"

/** Translate a [MuteDurationOption] to a mute duration in milliseconds.
 *  Returns null for [MuteDurationOption.Always] (no expiry). */
fun muteDurationOptionMs(option: MuteDurationOption): Long? = when (option) {
    // 8 hours is 28,800,000 ms.
    MuteDurationOption.EightHours -> 8L * 60 * 60 * 1000
    // 1 day is 86,400,000 ms, a fixed span that ignores daylight-saving shifts.
    MuteDurationOption.OneDay -> 24L * 60 * 60 * 1000
    // 1 week is 604,800,000 ms.
    MuteDurationOption.OneWeek -> 7L * 24 * 60 * 60 * 1000
    // Null means no expiry, which effectiveMuted treats as an indefinite mute.
    MuteDurationOption.Always -> null
}

/** Confirmation toast text after a mute toggle. A null option means the
 *  conversation was unmuted; otherwise the chosen duration is named. */
fun conversationMuteToggleToastText(option: MuteDurationOption?): String = when (option) {
    // Null is the unmute case, not a missing option.
    null -> conversationUnmutedToastText()
    MuteDurationOption.EightHours -> conversationMutedFor8HoursToastText()
    MuteDurationOption.OneDay -> conversationMutedFor1DayToastText()
    MuteDurationOption.OneWeek -> conversationMutedFor1WeekToastText()
    MuteDurationOption.Always -> conversationMutedAlwaysToastText()
}

/** Toast text when the conversation was unmuted. */
fun conversationUnmutedToastText(): String = "Notifications unmuted"

/** Toast text for [MuteDurationOption.EightHours]. */
fun conversationMutedFor8HoursToastText(): String = "Muted for 8 hours"

/** Toast text for [MuteDurationOption.OneDay]. */
fun conversationMutedFor1DayToastText(): String = "Muted for 1 day"

/** Toast text for [MuteDurationOption.OneWeek]. */
fun conversationMutedFor1WeekToastText(): String = "Muted for 1 week"

/** Toast text for [MuteDurationOption.Always]. */
fun conversationMutedAlwaysToastText(): String = "Muted"

/** Toast text shown while a one-on-one chat with a peer is being opened. */
fun startOneOnOneWithPeerToastText(): String = "Opening chat…"

/**
 * Finds `http://` and `https://` URLs in [text]. Whitespace or a control
 * character terminates a match; trailing punctuation (`.`, `,`, `!`, `?`, …)
 * and unbalanced trailing brackets are stripped so a dispatch payload doesn't
 * carry the sentence-terminator.
 */
internal fun extractUrls(text: String): List<UrlMatch> {
    if (text.isEmpty()) return emptyList()
    val out = mutableListOf<UrlMatch>()
    var i = 0
    while (i < text.length) {
        val httpsAt = text.indexOf("https://", startIndex = i)
        val httpAt = text.indexOf("http://", startIndex = i)
        // Takes the earlier of the two hits, or -1 when neither scheme appears in the rest of the
        // text.
        val schemeStart = when {
            httpsAt == -1 && httpAt == -1 -> -1
            httpsAt == -1 -> httpAt
            httpAt == -1 -> httpsAt
            else -> minOf(httpsAt, httpAt)
        }
        if (schemeStart == -1) break
        var end = schemeStart
        // A match runs to the first whitespace or character below 0x20, such as tab or newline, so
        // everything else, brackets and punctuation included, is taken first and trimmed below.
        while (end < text.length && !text[end].isWhitespace() && text[end].code >= 0x20) {
            end++
        }
        // Alternate punctuation and bracket trimming until neither removes anything.
        do {
            // Tracks whether this round removed anything at all; trimmed separately tracks whether
            // the bracket pass did.
            val before = end
            var trimmed = end
            while (trimmed > schemeStart && text[trimmed - 1] in URL_TRIM_TRAILING_PUNCT) {
                trimmed--
            }
            end = trimmed
            end = trimBalancedTrailingBrackets(text, schemeStart, end)
        } while (end != before || end != trimmed)
        // The scheme length is taken from the text at schemeStart, 8 for https and 7 for http. The
        // cursor later advances to at least schemeStart plus this length, so a dropped bare scheme
        // still moves the scan forward and the loop always ends.
        val schemeLen = if (text.startsWith("https://", schemeStart)) "https://".length else "http://".length
        // Only emit when the URL has at least one character after the scheme.
        if (end - schemeStart > schemeLen) {
            out.add(UrlMatch(url = text.substring(schemeStart, end), start = schemeStart, endExclusive = end))
        }
        // Move past the trailing-stripped end so we don't re-match into trailing punctuation.
        i = maxOf(end, schemeStart + schemeLen)
    }
    // Matches come in order of appearance and never overlap, since each search starts at or after
    // the previous end. Empty or scheme-free text yields an empty list.
    return out
}

internal val URL_TRIM_TRAILING_PUNCT: Set<Char> =
    setOf('.', ',', '!', '?', ';', ':', '\'', '"')

// Walk the text for an `http://` or `https://` scheme; extend to the
// next whitespace/control char; trim trailing punctuation that is
// treated as sentence-level (`.`, `,`, `!`, `?`, `;`, `:`, `'`, `"`)
// but keep interior punctuation like `/page#anchor`.
// Balanced `(`, `[`, `{` are preserved so Wikipedia-style URLs and
// bracketed text remain whole; an unbalanced trailing closer is trimmed
// as sentence punctuation.
// A scheme with no host (e.g. just `https://`) is rejected so it never
// renders as a clickable hit. Returns null when no URL is present.
internal fun extractFirstUrl(text: String): UrlMatch? {
    if (text.isEmpty()) return null
    var i = 0
    while (i < text.length) {
        val httpsAt = text.indexOf("https://", i)
        val httpAt = text.indexOf("http://", i)
        val schemeStart = when {
            httpsAt == -1 && httpAt == -1 -> return null
            httpsAt == -1 -> httpAt
            httpAt == -1 -> httpsAt
            else -> minOf(httpsAt, httpAt)
        }
        var end = schemeStart
        while (end < text.length) {
            val ch = text[end]
            // Characters below 0x20 end the URL even when they are not whitespace.
            if (ch.isWhitespace() || ch.code < 0x20) break
            end++
        }
        var trimmed = end
        while (true) {
            val before = trimmed
            while (trimmed > schemeStart &&
                text[trimmed - 1] in URL_TRIM_TRAILING_PUNCT
            ) {
                trimmed--
            }
            val balanced = trimBalancedTrailingBrackets(text, schemeStart, trimmed)
            // Stops only when the bracket pass moved nothing and the punctuation pass before it
            // moved nothing either.
            if (balanced == before && balanced == trimmed) break
            trimmed = balanced
        }
        val schemeContentStart = schemeStart + if (text.startsWith("https://", schemeStart)) 8 else 7
        if (trimmed - schemeStart > schemeContentStart - schemeStart) {
            return UrlMatch(text.substring(schemeStart, trimmed), schemeStart, trimmed)
        }
        i = schemeStart + (if (text.startsWith("https://", schemeStart)) 8 else 7)
    }
    return null
}

// Trims a trailing `)`, `]`, or `}` only when no opener remains inside
// the candidate URL so balanced pairs (Wikipedia `_(film)`, bracketed
// text) survive intact while sentence-level closures still drop off.
internal fun trimBalancedTrailingBrackets(text: String, schemeStart: Int, end: Int): Int {
    var cursor = end
    while (cursor > schemeStart) {
        val last = text[cursor - 1]
        val opener = when (last) {
            ')' -> '('
            ']' -> '['
            '}' -> '{'
            else -> return cursor
        }
        var openers = 0
        var closers = 0
        // Counts only the opener and closer of the same kind as the trailing closer, and leaves
        // that closer itself out. For "_(film)" this gives one opener against zero closers, so the
        // ")" stays.
        for (k in schemeStart until cursor - 1) {
            val c = text[k]
            when (c) {
                opener -> openers++
                last -> closers++
            }
        }
        // More openers than closers means the trailing closer pairs with an opener inside the URL,
        // so trimming stops here.
        if (openers > closers) return cursor
        cursor--
    }
    return cursor
}

internal fun hasUrl(text: String): Boolean = extractFirstUrl(text) != null

// Short label shown on the jump-to-newest FAB. Pluralises the count and
// caps at "99+" so the chip width stays predictable.
internal fun jumpToNewestFabLabel(newerCount: Int): String = when {
    newerCount <= 0 -> "↓ Newest"
    newerCount == 1 -> "↓ 1 newer"
    // Checked after the singular case. Counts of 100 and above show "99+", and zero or a negative
    // count falls back to "↓ Newest".
    newerCount > JUMP_TO_NEWEST_FAB_COUNT_CAP -> "↓ $JUMP_TO_NEWEST_FAB_COUNT_CAP+ newer"
    else -> "↓ $newerCount newer"
}

// Returns the tint to use for the pulse highlight: the primary colour
// at 18% alpha.
internal fun pulseHighlightTint(primary: Color): Color {
    return primary.copy(alpha = PULSE_TINT_ALPHA)
}

// Counts newer (= lower-index in the reversed list) message rows that
// are still scrolled above the first visible row. Used to label the
// jump-to-newest FAB. The lazy list reverses the natural ascending
// order so reversedIndex 0 = newest row; messages above the viewport
// are reversedIndex 0 until firstVisibleItemIndex.
internal fun countNewerMessagesAboveViewport(
    rows: List<ChatThreadRow>,
    firstVisibleItemIndex: Int,
): Int {
    if (firstVisibleItemIndex <= 0) return 0
    val cap = firstVisibleItemIndex.coerceAtMost(rows.size)
    var count = 0
    // Only Message rows are counted; other rows at these indices are skipped. cap keeps the loop
    // in range when firstVisibleItemIndex lies past the end of a shorter list.
    for (i in 0 until cap) {
        if (rows[i] is ChatThreadRow.Message) count += 1
    }
    return count
}

// Builds the summary label shown under the search input. Returns null when
// the query is blank so the caller can skip rendering the row entirely.
// Once the query has any non-blank value the result is always one of
// "No matches" / "1 match" / "N matches" so the user sees an immediate
// signal that their filter ran. Singular / plural agree by examining the
// match count.
internal fun threadSearchMatchCountLabel(query: String, matches: Int): String? = when {
    query.isBlank() -> null
    matches == 0 -> "No matches"
    matches == 1 -> "1 match"
    else -> "$matches matches"
}

// Inline search placeholder shown in the search field.
internal fun chatThreadSearchPlaceholder(): String = "Search in chat"

// Empty-state copy shown when search finds no messages matching the
// current query.
internal fun chatThreadSearchNoMatchesLabel(): String = "No messages match"

// Placeholder shown in the compose TextField when the composer holds no
// text.
internal fun composeBarPlaceholder(): String = "Type a message"

// Label shown above the compose row when the user is editing a previous
// message, followed by a preview of that message.
internal fun composeBarEditPreviewLabel(editPreview: String): String =
    "Editing: $editPreview"

// Label shown above the compose row when the user is replying. Uses the
// shared `↪` glyph so it visually matches the reply-quote prefix on the
// original message.
internal fun composeBarReplyPreviewLabel(replyPreview: String): String =
    "\u21AA $replyPreview"

// Human-readable position label shown in the search summary row when a
// match is selected, e.g. "3 of 12". Returns null when there are no
// matches or the current index falls outside the matches list (caller
// should omit the label rather than show stale numbers).
internal fun threadSearchPositionLabel(currentIndex0Based: Int, matches: Int): String? {
    if (matches <= 0) return null
    if (currentIndex0Based < 0 || currentIndex0Based >= matches) return null
    // Converts to 1-based numbering for display: index 2 of 12 shows "3 of 12".
    return "${currentIndex0Based + 1} of $matches"
}

// Computes the next index when the user taps the earlier/later navigation
// arrows. Wraps at either end so it's always safe to keep tapping.
//
// "Earlier" (moving older, up-arrow) increments the index (0 = newest,
// so increasing it moves further up the conversation). "Later" (moving
// newer, down-arrow) decrements it, wrapping from 0 back to the end.
// An out-of-range current index is treated as 0.
// Returns null when there are no matches so the caller can skip ahead.
internal fun nextSearchMatchIndex(
    currentIndex: Int,
    matches: Int,
    direction: SearchNavDirection,
): Int? {
    if (matches <= 0) return null
    // With an out-of-range index, Older lands on 1 and Newer lands on the last match.
    val safeCurrent = if (currentIndex in 0 until matches) currentIndex else 0
    return when (direction) {
        SearchNavDirection.Older -> (safeCurrent + 1).mod(matches)
        // mod, unlike rem, keeps the result non-negative. Stepping Newer from 0 with 5 matches
        // gives 4, not -1.
        SearchNavDirection.Newer -> (safeCurrent - 1).mod(matches)
    }
}

// Group consecutive bubbles from the same sender device in the same
// conversation within a short time window. System messages never group.
//
// `previous` is null for the first message of a run, which never groups.
internal fun shouldGroupWithPrevious(
    previous: ChatMessage?,
    current: ChatMessage,
    maxGapMs: Long = GROUPING_MAX_GAP_MS,
): Boolean {
    if (previous == null) return false
    if (previous.kind == "system" || current.kind == "system") return false
    if (previous.conversationId != current.conversationId) return false
    // A blank device id never groups, so two messages that both lack an id stay separate.
    if (previous.senderDeviceId.isBlank()) return false
    if (previous.senderDeviceId != current.senderDeviceId) return false
    // A message timestamped earlier than the one before it never groups, which keeps the
    // subtraction below non-negative.
    if (current.sentAtMs < previous.sentAtMs) return false
    // The gap bound is inclusive, so messages exactly 60,000 ms apart still group.
    return current.sentAtMs - previous.sentAtMs <= maxGapMs
}

// Walks a chronologically-ascending list of chat messages and returns a
// per-id grouping flag (true = this bubble groups with the one
// immediately above it). Drops to false at system rows.
internal fun computeGroupingFlags(
    messagesAscending: List<ChatMessage>,
    maxGapMs: Long = GROUPING_MAX_GAP_MS,
): Map<String, Boolean> {
    if (messagesAscending.isEmpty()) return emptyMap()
    val out = HashMap<String, Boolean>(messagesAscending.size)
    var previous: ChatMessage? = null
    for (message in messagesAscending) {
        // previous also advances through system messages, so the message after a system row starts
        // a new run. Ids are map keys, so a repeated id keeps only the flag of its last
        // occurrence.
        out[message.id] = shouldGroupWithPrevious(previous, message, maxGapMs)
        previous = message
    }
    return out
}

// Formats an epoch ms as `HH:MM` in the given time zone.
internal fun formatTimestamp(epochMs: Long, timeZone: TimeZone = TimeZone.currentSystemDefault()): String {
    val local = Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(timeZone)
    // Uses a 24-hour clock with zero padding, so 9:05 renders as "09:05".
    val hh = local.hour.toString().padStart(2, '0')
    val mm = local.minute.toString().padStart(2, '0')
    return "$hh:$mm"
}

// Formats a nullable epoch ms for message-info rows: the formatted
// absolute timestamp when set, or a "Not yet" placeholder when null.
// Rendered in the device timezone.
internal fun formatRelativeOrNotYet(epochMs: Long?): String =
    epochMs?.let(::formatFullTimestamp) ?: messageInfoNotYetValueText()

// The placeholder shown when a message-info row has no timestamp yet.
internal fun messageInfoNotYetValueText(): String = "Not yet"

// Materialises the rows the message-info sheet renders for one
// message. Pure list-shaping helper so the row order + labels + values
// can be asserted without building a Compose sheet.
// Order is canonical: Sent → Delivered → Read → Edited (when set).
internal fun messageInfoRowsFor(message: ChatMessage): List<MessageInfoRowData> {
    val rows = mutableListOf<MessageInfoRowData>()
    // The Sent, Delivered and Read rows are always present and show "Not yet" when unset; only
    // Edited is left out when absent.
    rows += MessageInfoRowData(
        label = messageInfoSentLabel(),
        value = formatRelativeOrNotYet(message.sentAtMs),
    )
    rows += MessageInfoRowData(
        label = messageInfoDeliveredLabel(),
        value = formatRelativeOrNotYet(message.deliveredAtMs),
    )
    rows += MessageInfoRowData(
        label = messageInfoReadLabel(),
        value = formatRelativeOrNotYet(message.readAtMs),
    )
    val editedAt = message.editedAtMs
    if (editedAt != null) {
        rows += MessageInfoRowData(
            label = messageInfoEditedLabel(),
            value = formatFullTimestamp(editedAt),
        )
    }
    return rows
}

// Per-row label exposed as a top-level helper so a slip in the row
// text would fail the helper tests rather than silently drift in the
// rendered sheet.
internal fun messageInfoSentLabel(): String = "Sent"
internal fun messageInfoDeliveredLabel(): String = "Delivered"
internal fun messageInfoReadLabel(): String = "Read"
internal fun messageInfoEditedLabel(): String = "Edited"

// Formats an epoch ms as a fully-qualified absolute timestamp for the
// message-info sheet. Format is `Mon D, YYYY · HH:MM`.
internal fun formatFullTimestamp(epochMs: Long, timeZone: TimeZone = TimeZone.currentSystemDefault()): String {
    val local = Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(timeZone)
    val month = monthShortName(local.month)
    val hh = local.hour.toString().padStart(2, '0')
    val mm = local.minute.toString().padStart(2, '0')
    // The day of month is not padded, while hour and minute are zero-padded to two digits on a
    // 24-hour clock.
    return "$month ${local.dayOfMonth}, ${local.year} · $hh:$mm"
}

// Resolves the reversed-LazyColumn item index for a message id, or
// null when no `Message` row with that id is in the surfaced row list
// (e.g. it was filtered out by a search).
internal fun lazyListIndexForMessage(
    targetMessageId: String,
    reversedRows: List<ChatThreadRow>,
): Int? {
    for ((i, row) in reversedRows.withIndex()) {
        // Returns the first matching row, and only Message rows are considered.
        if (row is ChatThreadRow.Message && row.message.id == targetMessageId) return i
    }
    return null
}

// Walks the reversed row list from `lastVisibleIndex` toward the end
// (i.e. newest -> oldest) and returns the label of the first DateHeader
// row it finds. Used to drive the floating date overlay during scroll.
// Returns null when no header is found.
internal fun topVisibleDateHeaderLabel(
    reversedRows: List<ChatThreadRow>,
    lastVisibleIndex: Int,
): String? {
    if (reversedRows.isEmpty() || lastVisibleIndex < 0) return null
    // Clamps an index past the end to the last row. The scan then moves toward higher indices,
    // that is, toward older rows.
    val start = lastVisibleIndex.coerceAtMost(reversedRows.lastIndex)
    for (i in start..reversedRows.lastIndex) {
        val row = reversedRows[i]
        if (row is ChatThreadRow.DateHeader) return row.label
    }
    return null
}

// Appends an "(edited)" marker to a message body when the message has
// been edited at least once.
internal fun decorateWithEditedSuffix(text: String, edited: Boolean): String =
    if (edited) "$text\n(edited)" else text

// Resolves a message-id target into an inline snippet (first 60 chars
// of the original plaintext). Returns null when there is no target id,
// "a message" when the target is unknown, and "[attachment]" for a
// media message without text. Snippets in bubble reply previews stay
// short so they don't blow up the bubble.
internal fun resolveReplyPreview(
    targetMessageId: String?,
    allMessages: List<ChatMessage>,
): String? {
    if (targetMessageId == null) return null
    // An id that matches no message yields the "a message" placeholder rather than null.
    val target = allMessages.firstOrNull { it.id == targetMessageId }
        ?: return "a message"
    // Blank text on a media message becomes "[attachment]"; blank text without media is returned
    // as is.
    val body = if (target.mediaRef != null && target.plaintext.isBlank()) {
        "[attachment]"
    } else {
        target.plaintext
    }
    // take counts UTF-16 units. Trailing spaces are dropped before the ellipsis, so the preview is
    // at most 60 units plus "…". A body of exactly 60 units is returned unchanged.
    return if (body.length > REPLY_PREVIEW_MAX_CHARS) {
        body.take(REPLY_PREVIEW_MAX_CHARS).trimEnd() + "…"
    } else {
        body
    }
}

// Prepends a reply-quote prefix to message text. Lives next to
// decorateWithEditedSuffix so the bubble text uses the same formatting.
internal fun decorateWithReplyQuote(text: String, replyPreview: String?): String =
    if (replyPreview == null) text else "\u21AA $replyPreview\n$text"

// Prepends a star glyph when the user has starred the message.
internal fun decorateForStarred(text: String, starred: Boolean): String =
    if (starred) "★ $text" else text

// Builds an AnnotatedString from message text, styling each detected URL
// with [urlColor] + an underline, and overlaying a subtle
// [searchHighlightColor] background on every case-insensitive occurrence
// of [searchQuery]. Returns a plain string-typed AnnotatedString when
// neither URLs nor search matches are present so the cheap path avoids
// the builder allocation. All range math runs on UTF-16 char offsets;
// extractUrls and findSearchMatches share the unit so they line up
// exactly.
internal fun buildBubbleAnnotatedString(
    text: String,
    urlColor: Color,
    searchQuery: String? = null,
    searchHighlightColor: Color = Color.Unspecified,
): AnnotatedString {
    val urlMatches = extractUrls(text)
    val searchMatches = findSearchMatches(text, searchQuery)
    if (urlMatches.isEmpty() && searchMatches.isEmpty()) {
        return AnnotatedString(text)
    }
    return buildAnnotatedString {
        append(text)
        val urlStyle = SpanStyle(
            color = urlColor,
            textDecoration = TextDecoration.Underline,
        )
        for (match in urlMatches) {
            addStyle(urlStyle, match.start, match.endExclusive)
        }
        if (searchMatches.isNotEmpty()) {
            val searchStyle = SpanStyle(background = searchHighlightColor)
            for (range in searchMatches) {
                // Search ranges are inclusive, so the exclusive end is last + 1. Search styles are
                // added after URL styles, and both apply where they overlap.
                addStyle(searchStyle, range.first, range.last + 1)
            }
        }
    }
}

// Returns every position in [text] where [query] appears
// (case-insensitive, after trimming), expressed as inclusive IntRanges.
// Null or blank queries and empty text return an empty list so the
// caller can short-circuit rendering.
internal fun findSearchMatches(text: String, query: String?): List<IntRange> {
    if (query.isNullOrBlank() || text.isEmpty()) return emptyList()
    val needle = query.trim()
    if (needle.isEmpty()) return emptyList()
    val ranges = ArrayList<IntRange>()
    var cursor = 0
    // Stops once fewer chars remain than the needle has. The cursor jumps past each hit, so hits
    // never overlap: searching "aaa" for "aa" gives only 0..1.
    while (cursor <= text.length - needle.length) {
        val match = text.indexOf(needle, cursor, ignoreCase = true)
        if (match < 0) break
        ranges += match until match + needle.length
        cursor = match + needle.length
    }
    return ranges
}

// Returns true when the trimmed text is non-empty, at most 12 chars long
// and consists entirely of emoji scalars (plus optional variation
// selector / ZWJ joiners). Conservative — anything that isn't clearly
// emoji (letters, digits, punctuation, mixed text) trips the check off so
// regular messages keep their normal shape.
internal fun isEmojiOnlyText(text: String): Boolean {
    if (text.isBlank()) return false
    val trimmed = text.trim()
    // The limit counts UTF-16 units, including joiners and selectors, so at most six emoji outside
    // the BMP fit.
    if (trimmed.length > EMOJI_ONLY_MAX_CHARS) return false
    var i = 0
    while (i < trimmed.length) {
        val ch = trimmed[i]
        // Spaces between emoji are allowed and skipped.
        if (ch.isWhitespace()) {
            i++
            continue
        }
        if (ch.isHighSurrogate() && i + 1 < trimmed.length && trimmed[i + 1].isLowSurrogate()) {
            // Decodes the surrogate pair into its code point; for example, U+D83D U+DE00 gives
            // 0x1F600.
            val codePoint = SUPPLEMENTARY_PLANE_BASE + (ch.code - HIGH_SURROGATE_BASE) * SURROGATE_PLANE_MULTIPLIER +
                (trimmed[i + 1].code - LOW_SURROGATE_BASE)
            if (!isSupplementaryEmojiCodePoint(codePoint)) return false
            i += 2
            continue
        }
        // A lone surrogate also ends up here and fails, since surrogate codes fall outside these
        // ranges.
        if (!isBmpEmojiOrJoinerChar(ch)) return false
        i++
    }
    return true
}

private fun isBmpEmojiOrJoinerChar(ch: Char): Boolean = when (ch.code) {
    in 0x2600..0x27BF -> true // Misc symbols + Dingbats (☀, ✨, ❤, ✔...)
    0xFE0F -> true // VS-16 emoji presentation selector
    0x200D -> true // ZWJ between multi-emoji sequences
    else -> false
}

private fun isSupplementaryEmojiCodePoint(codePoint: Int): Boolean = when (codePoint) {
    in 0x1F1E6..0x1F1FF -> true // Regional indicators (flags)
    in 0x1F300..0x1F5FF -> true // Misc symbols + pictographs
    in 0x1F600..0x1F64F -> true // Emoticons
    in 0x1F680..0x1F6FF -> true // Transport + map
    in 0x1F900..0x1F9FF -> true // Supplemental symbols + pictographs
    in 0x1FA70..0x1FAFF -> true // Symbols + pictographs extended
    else -> false
}

// Returns the URL whose character range contains [offset], or null.
internal fun findUrlAtOffset(text: String, offset: Int): UrlMatch? {
    if (offset < 0) return null
    val matches = extractUrls(text)
    for (match in matches) {
        // The end is exclusive, so an offset just past the last URL character finds nothing.
        if (offset >= match.start && offset < match.endExclusive) return match
    }
    return null
}

// Stable toast copy shown when a tapped URL fails to open.
// Centralised so the string has a single source of truth and the
// wiring sites stay declarative.
internal fun urlOpenFailedToastText(): String = "Couldn't open link"

/**
 * Attachment preview drawn inside the compose bar.
 */
@Composable
private fun AttachmentPreview(attachment: DownloadedAttachment) {
    val shape = RoundedCornerShape(MidavelChat.radius.md)
    // The box has a fixed height and the image uses Fit, so tall or wide images are letterboxed on
    // the muted surface instead of being cropped.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(MEDIA_PREVIEW_HEIGHT_DP.dp)
            .clip(shape)
            .background(MidavelChat.colors.surfaceMuted, shape),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // The match ignores case, so "IMAGE/PNG" is previewed as an image. Any other type
            // falls through to the text fallback.
            isPreviewableImage(attachment.contentType) -> {
                AsyncImage(
                    model = attachment.bytes,
                    contentDescription = composeBarAttachmentPreviewContentDescription(),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }

            else -> {
                Text(
                    text = mediaPreviewFallbackText(attachment),
                    color = MidavelChat.colors.textSecondary,
                    style = MidavelChat.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * `true` iff [contentType] (lowercased) starts with `"image/"`.
 */
internal fun isPreviewableImage(contentType: String): Boolean =
    contentType.lowercase().startsWith("image/")

/**
 * This is lowercased for the same reason as the image check, so "Audio/Ogg" counts as voice media.
 */
internal fun isVoiceMediaContentType(contentType: String): Boolean =
    contentType.lowercase().startsWith("audio/")

/**
 * Shared resolver for the chat thread header *title*: returns
 * [conversationDisplayTitle] for the conversation.
 */
internal fun threadHeaderTitle(conversation: Conversation?, conversationId: String): String =
    conversation.conversationDisplayTitle(conversationId)

/**
 * Shared resolver for the chat thread header *subtitle*: a muted
 * conversation shows "Notifications muted" (+ " · until …" for a bounded
 * mute); otherwise group threads show the member count and 1:1 threads
 * show the peer's presence ([threadHeaderSubtitleLastSeen] — "Online" /
 * "Last seen …"; "Last seen recently" while the peer's presence is unknown).
 * `null` conversation (still loading) → "".
 */
internal fun threadHeaderSubtitle(
    conversation: Conversation?,
    nowMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
    peerOnline: Boolean? = null,
    peerLastSeenBucketMs: Long? = null,
    peerTyping: Boolean = false,
): String = when {
    conversation == null -> ""
    // Mute is checked before group size and typing, so a muted thread shows only the mute line,
    // even while the peer is typing.
    effectiveMuted(conversation.muted, conversation.mutedUntilMs, nowMs) ->
        muteUntilLabel(conversation.mutedUntilMs, nowMs, timeZone)
            ?.let(::threadHeaderSubtitleNotificationsMutedWithUntil)
            ?: threadHeaderSubtitleNotificationsMuted()
    // Group threads never show typing or presence, only the member count.
    conversation.kind == Kind.Group ->
        threadHeaderSubtitleMembersCount(conversation.memberUserIds.size)
    peerTyping ->
        // "typing…" takes precedence over "Online"/"Last seen".
        threadHeaderSubtitleTyping()
    else ->
        if (peerOnline == null) threadHeaderSubtitleLastSeenRecently()
        else threadHeaderSubtitleLastSeen(peerOnline, peerLastSeenBucketMs, nowMs)
}

/** Shown in the 1:1 header while the peer is typing. */
internal fun threadHeaderSubtitleTyping(): String = "typing…"

internal fun threadHeaderSubtitleNotificationsMuted(): String = "Notifications muted"

/** Muted with a bounded deadline — [until] from [muteUntilLabel]. */
internal fun threadHeaderSubtitleNotificationsMutedWithUntil(until: String): String =
    "Notifications muted · $until"

/** Group-thread subtitle: member count, correctly pluralized. */
internal fun threadHeaderSubtitleMembersCount(memberCount: Int): String {
    // A negative count is clamped, so it reads "0 members" rather than "-2 members".
    val safe = memberCount.coerceAtLeast(0)
    return if (safe == 1) "1 member" else "$safe members"
}

internal fun threadHeaderSubtitleLastSeenRecently(): String = "Last seen recently"

/**
 * Human presence wording for a peer: "Online" when the peer is online;
 * otherwise a relative "Last seen …" derived from [lastSeenBucketMs]
 * (under a minute, or a timestamp in the future, reads "recently").
 * `null` [lastSeenBucketMs] → generic "Last seen recently".
 */
internal fun threadHeaderSubtitleLastSeen(online: Boolean, lastSeenBucketMs: Long?, nowMs: Long): String {
    if (online) return "Online"
    if (lastSeenBucketMs == null) return threadHeaderSubtitleLastSeenRecently()
    val deltaMs = nowMs - lastSeenBucketMs
    // A last-seen time later than nowMs, for example from clock skew between devices, reads
    // "recently" instead of a negative age.
    if (deltaMs < 0) return threadHeaderSubtitleLastSeenRecently()
    val minute = 60_000L
    val hour = 60L * minute
    val day = 24L * hour
    return when {
        deltaMs < minute -> threadHeaderSubtitleLastSeenRecently()
        deltaMs < hour -> {
            // Each band rounds down. For example, 119_999 ms gives "1 min", and 90 minutes gives
            // "Last seen 1 h ago".
            val m = (deltaMs / minute).toInt()
            if (m == 1) "Last seen 1 min ago" else "Last seen $m min ago"
        }
        deltaMs < day -> {
            val h = (deltaMs / hour).toInt()
            if (h == 1) "Last seen 1 h ago" else "Last seen $h h ago"
        }
        else -> {
            val d = (deltaMs / day).toInt()
            if (d == 1) "Last seen 1 d ago" else "Last seen $d d ago"
        }
    }
}

@Composable
private fun ThreadHeader(
    title: String,
    subtitle: String,
    muted: Boolean,
    onBack: () -> Unit,
    onCallVoice: () -> Unit,
    onCallVideo: () -> Unit,
    onToggleSearch: () -> Unit,
    searchVisible: Boolean,
    onOpenOverflow: () -> Unit,
    onSubtitleClick: (() -> Unit)? = null,
    onTitleClick: (() -> Unit)? = null,
) {
    // Modifier order matters here. The background comes before the status-bar inset, so the nav
    // color fills the area behind the status bar while the content sits below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MidavelChat.colors.navBg)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = MidavelChat.spacing.md, vertical = MidavelChat.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatIconButton(
            onClick = onBack,
            contentDescription = threadHeaderBackContentDescription(),
            size = ChatIconButtonSize.Md,
        ) { Arrow() }
        Spacer(Modifier.width(MidavelChat.spacing.md))
        // take(2) tolerates short titles. "ab chat" gives "AB", and an empty title gives empty
        // initials.
        ChatAvatar(
            source = ChatAvatarSource.Initials(title.take(2).uppercase()),
            contentDescription = threadHeaderAvatarContentDescription(),
            size = ChatAvatarSize.Sm,
        )
        Spacer(Modifier.width(MidavelChat.spacing.sm))
        // The weighted column takes all the width left after the fixed-size avatar and buttons, so
        // a long title never pushes the trailing actions off screen.
        Column(modifier = Modifier.weight(1f)) {
            // The row is made clickable only when a title callback exists, so an untappable title
            // gets no click handling.
            Row(
                modifier = Modifier.then(
                    if (onTitleClick != null) Modifier.clickable(onClick = onTitleClick) else Modifier,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weighting the title inside its row keeps the glyphs after it visible. A long
                // title is cut to one line instead.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    style = MidavelChat.typography.titleMedium,
                    color = MidavelChat.colors.navText,
                )
                // This glyph appears only when the title is tappable, marking it as an action.
                if (onTitleClick != null) {
                    Spacer(Modifier.width(MidavelChat.spacing.xs))
                    Text(
                        "\u270E",
                        style = MidavelChat.typography.labelSmall,
                        color = MidavelChat.colors.navTextMuted,
                    )
                }
                if (muted) {
                    Spacer(Modifier.width(MidavelChat.spacing.sm))
                    Text(
                        "\uD83D\uDD15",
                        style = MidavelChat.typography.labelSmall,
                        color = MidavelChat.colors.navTextMuted,
                    )
                }
            }
            // An empty subtitle renders nothing, leaving the title alone in the column.
            if (subtitle.isNotEmpty()) {
                // Only a tappable subtitle gets the trailing chevron glyph, so the arrow never
                // appears on plain text.
                if (onSubtitleClick != null) {
                    Row(
                        modifier = Modifier.clickable(onClick = onSubtitleClick),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.xs),
                    ) {
                        Text(
                            subtitle,
                            maxLines = 1,
                            style = MidavelChat.typography.labelSmall,
                            color = MidavelChat.colors.navTextMuted,
                        )
                        Text(
                            "\u203A",
                            style = MidavelChat.typography.labelSmall,
                            color = MidavelChat.colors.navTextMuted,
                        )
                    }
                } else {
                    Text(
                        subtitle,
                        maxLines = 1,
                        style = MidavelChat.typography.labelSmall,
                        color = MidavelChat.colors.navTextMuted,
                    )
                }
            }
        }
        ChatIconButton(
            onClick = onCallVoice,
            contentDescription = "Voice call",
            size = ChatIconButtonSize.Md,
        ) { Text("📞") }
        ChatIconButton(
            onClick = onCallVideo,
            contentDescription = "Video call",
            size = ChatIconButtonSize.Md,
        ) { Text("🎥") }
        // The description and glyph both follow searchVisible, so the button reflects whether
        // tapping will open or close search.
        ChatIconButton(
            onClick = onToggleSearch,
            contentDescription = threadHeaderSearchToggleContentDescription(searchVisible),
            size = ChatIconButtonSize.Md,
        ) { Text(threadHeaderSearchToggleGlyph(searchVisible)) }
        ChatIconButton(
            onClick = onOpenOverflow,
            contentDescription = threadHeaderMoreActionsContentDescription(),
            size = ChatIconButtonSize.Md,
        ) { Text("⋯") }
    }
}

/** Back glyph of the thread header. */
@Composable
private fun Arrow() {
    Text(threadHeaderBackGlyph())
}

@Composable
private fun JumpToNewestFab(onClick: () -> Unit, label: String, modifier: Modifier = Modifier) {
    ChatButton(
        onClick = onClick,
        modifier = modifier,
        variant = ChatButtonVariant.Secondary,
    ) {
        Text(label)
    }
}

@Composable
private fun EmptyThread(modifier: Modifier = Modifier) {
    // The caller's modifier sets the area; the column sits in its centre.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(horizontal = MidavelChat.spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
        ) {
            Text(
                text = emptyThreadTitle(),
                style = MidavelChat.typography.titleMedium,
                color = MidavelChat.colors.text,
            )
            // Column centering positions the Text as a whole; textAlign also centres each wrapped
            // line of the body.
            Text(
                text = emptyThreadBody(),
                style = MidavelChat.typography.bodySmall,
                color = MidavelChat.colors.textSecondary,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// --- Compose bar -----------------------------------------------------------
//
// The emoji picker selection is appended to whatever the user already typed.

private fun composeBarEmojiSelected(
    onDraftChange: (String) -> Unit,
    draft: String,
    emoji: String,
) {
    // The combined text goes back through onDraftChange and is not stored here, so the caller's
    // draft state stays the only owner of the text.
    onDraftChange(appendEmojiToDraft(draft, emoji))
}

// --- Attachment sheet ------------------------------------------------------
//
// A bottom sheet of three rows (Photo / Document / Camera); each row reports
// its attachment kind through `onPick`.

@Composable
private fun AttachmentSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onPick: (AttachmentKind) -> Unit,
) {
    ChatBottomSheet(
        visible = visible,
        onDismiss = onDismiss,
        title = attachmentSheetTitle(),
    ) {
        // Picking a row only calls onPick and never onDismiss, so the caller decides whether the
        // sheet closes after a pick.
        AttachmentRow(
            label = attachmentSheetPhotoLabel(),
            glyph = attachmentSheetPhotoGlyph(),
            onClick = { onPick(AttachmentKind.Photo) },
        )
        AttachmentRow(
            label = attachmentSheetDocumentLabel(),
            glyph = attachmentSheetDocumentGlyph(),
            onClick = { onPick(AttachmentKind.Document) },
        )
        AttachmentRow(
            label = attachmentSheetCameraLabel(),
            glyph = attachmentSheetCameraGlyph(),
            onClick = { onPick(AttachmentKind.Camera) },
        )
    }
}

@Composable
private fun AttachmentRow(
    label: String,
    glyph: String,
    onClick: () -> Unit,
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = MidavelChat.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(MidavelChat.spacing.md),
    ) {
        // The glyph is plain text drawn in a larger style than the label, so it reads as the row's
        // icon.
        Text(
            text = glyph,
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.titleMedium,
        )
        Text(
            text = label,
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.bodyLarge,
        )
    }
}

// --- Media attachment label accessors -------------------------------------
//
// English labels for attachment download states and the media preview modal.

internal fun mediaAttachmentReadyLabel(): String = "Attachment ready to download"

/**
 * Each download state has an attachment variant and a voice-note variant.
 */
internal fun mediaAttachmentDownloadingLabel(): String = "Downloading attachment..."

internal fun mediaVoiceNoteReadyLabel(): String = "Voice note ready to download"

internal fun mediaVoiceNoteDownloadingLabel(): String = "Downloading voice note..."

internal fun mediaPreviewModalTitle(): String = "Attachment"

internal fun mediaPreviewModalPlayButtonLabel(): String = "Play"

internal fun mediaPreviewModalOpenButtonLabel(): String = "Open"

internal fun mediaPreviewModalSaveButtonLabel(): String = "Save"

internal fun mediaPreviewModalDismissButtonLabel(): String = "Dismiss"

@Composable
private fun EmojiShortcutRow(onTapEmoji: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Buttons follow list order, spread evenly across the row.
        for (emoji in EMOJI_QUICK_SHORTCUTS) {
            // Keyed on callback and emoji, so each button keeps one click lambda across
            // recompositions and picks up a new callback when the parent passes one.
            val handleClick = remember(onTapEmoji, emoji) { { onTapEmoji(emoji) } }
            ChatIconButton(
                onClick = handleClick,
                contentDescription = composeBarInsertEmojiContentDescription(emoji),
                size = ChatIconButtonSize.Sm,
            ) {
                Text(emoji)
            }
        }
    }
}

// Top-level helpers for the chat thread screen: state readers and writers for the screen's
// remembered values, and the click actions for message and header menus.

internal fun readMessages(messages: State<List<ChatMessage>>): List<ChatMessage> = messages.value

/**
 * These read and write helpers are plain wrappers over .value. Reading one during composition
 * subscribes the caller to changes, the same as a direct read.
 */
private fun readSendState(sendState: State<SendState>): SendState = sendState.value

private fun readAttachmentState(attachmentState: State<AttachmentUiState>): AttachmentUiState = attachmentState.value

internal fun readMediaDownloadState(mediaDownloadState: State<MediaDownloadUiState>): MediaDownloadUiState = mediaDownloadState.value

private fun readDraft(draft: MutableState<String>): String = draft.value

private fun writeDraft(
    draft: MutableState<String>,
    value: String,
) {
    draft.value = value
}

private fun readDraftHydrated(draftHydrated: MutableState<Boolean>): Boolean = draftHydrated.value

private fun writeDraftHydrated(
    draftHydrated: MutableState<Boolean>,
    value: Boolean,
) {
    draftHydrated.value = value
}

private fun readPendingSendText(pendingSendText: MutableState<String>): String = pendingSendText.value

private fun writePendingSendText(
    pendingSendText: MutableState<String>,
    value: String,
) {
    pendingSendText.value = value
}

private fun readEditCommitInFlight(editCommitInFlight: MutableState<Boolean>): Boolean = editCommitInFlight.value

private fun writeEditCommitInFlight(
    editCommitInFlight: MutableState<Boolean>,
    value: Boolean,
) {
    editCommitInFlight.value = value
}

private fun readMediaExportAction(mediaExportAction: MutableState<MediaExportAction?>): MediaExportAction? =
    mediaExportAction.value

internal fun writeMediaExportAction(
    mediaExportAction: MutableState<MediaExportAction?>,
    value: MediaExportAction?,
) {
    mediaExportAction.value = value
}

private fun readPendingMessageActions(pendingMessageActions: MutableState<ChatMessage?>): ChatMessage? =
    pendingMessageActions.value

internal fun writePendingMessageActions(
    pendingMessageActions: MutableState<ChatMessage?>,
    value: ChatMessage?,
) {
    pendingMessageActions.value = value
}

private fun readPendingMessageInfo(pendingMessageInfo: MutableState<ChatMessage?>): ChatMessage? =
    pendingMessageInfo.value

private fun writePendingMessageInfo(
    pendingMessageInfo: MutableState<ChatMessage?>,
    value: ChatMessage?,
) {
    pendingMessageInfo.value = value
}

private fun readPendingMessageDelete(pendingMessageDelete: MutableState<ChatMessage?>): ChatMessage? =
    pendingMessageDelete.value

private fun writePendingMessageDelete(
    pendingMessageDelete: MutableState<ChatMessage?>,
    value: ChatMessage?,
) {
    pendingMessageDelete.value = value
}

internal fun readExpandedTimestampMessageId(expandedTimestampMessageId: MutableState<String?>): String? =
    expandedTimestampMessageId.value

internal fun writeExpandedTimestampMessageId(
    expandedTimestampMessageId: MutableState<String?>,
    value: String?,
) {
    expandedTimestampMessageId.value = value
}

private fun readShowHeaderActions(showHeaderActions: MutableState<Boolean>): Boolean = showHeaderActions.value

private fun writeShowHeaderActions(
    showHeaderActions: MutableState<Boolean>,
    value: Boolean,
) {
    showHeaderActions.value = value
}

private fun readShowClearConfirm(showClearConfirm: MutableState<Boolean>): Boolean = showClearConfirm.value

private fun writeShowClearConfirm(
    showClearConfirm: MutableState<Boolean>,
    value: Boolean,
) {
    showClearConfirm.value = value
}

private fun readShowDeleteConfirm(showDeleteConfirm: MutableState<Boolean>): Boolean = showDeleteConfirm.value

private fun writeShowDeleteConfirm(
    showDeleteConfirm: MutableState<Boolean>,
    value: Boolean,
) {
    showDeleteConfirm.value = value
}

private fun readShowMembersSheet(showMembersSheet: MutableState<Boolean>): Boolean = showMembersSheet.value

private fun writeShowMembersSheet(
    showMembersSheet: MutableState<Boolean>,
    value: Boolean,
) {
    showMembersSheet.value = value
}

private fun readShowStarredSheet(showStarredSheet: MutableState<Boolean>): Boolean = showStarredSheet.value

private fun writeShowStarredSheet(
    showStarredSheet: MutableState<Boolean>,
    value: Boolean,
) {
    showStarredSheet.value = value
}

private fun readShowRenameDialog(showRenameDialog: MutableState<Boolean>): Boolean = showRenameDialog.value

private fun writeShowRenameDialog(
    showRenameDialog: MutableState<Boolean>,
    value: Boolean,
) {
    showRenameDialog.value = value
}

private fun readShowMuteDurationPicker(showMuteDurationPicker: MutableState<Boolean>): Boolean =
    showMuteDurationPicker.value

private fun writeShowMuteDurationPicker(
    showMuteDurationPicker: MutableState<Boolean>,
    value: Boolean,
) {
    showMuteDurationPicker.value = value
}

private fun readPendingRemoveMember(pendingRemoveMember: MutableState<String?>): String? =
    pendingRemoveMember.value

private fun writePendingRemoveMember(
    pendingRemoveMember: MutableState<String?>,
    value: String?,
) {
    pendingRemoveMember.value = value
}

private fun readLiveNowMs(liveNowMs: State<Long>): Long = liveNowMs.value

private fun readShowLeaveGroupConfirm(showLeaveGroupConfirm: MutableState<Boolean>): Boolean =
    showLeaveGroupConfirm.value

private fun writeShowLeaveGroupConfirm(
    showLeaveGroupConfirm: MutableState<Boolean>,
    value: Boolean,
) {
    showLeaveGroupConfirm.value = value
}

private fun readPreviousMessageCount(previousMessageCount: MutableState<Int>): Int =
    previousMessageCount.value

private fun writePreviousMessageCount(
    previousMessageCount: MutableState<Int>,
    value: Int,
) {
    previousMessageCount.value = value
}

internal fun readPulseHighlightMessageId(pulseHighlightMessageId: MutableState<String?>): String? =
    pulseHighlightMessageId.value

internal fun writePulseHighlightMessageId(
    pulseHighlightMessageId: MutableState<String?>,
    value: String?,
) {
    pulseHighlightMessageId.value = value
}

internal fun readPulseJob(pulseJob: MutableState<Job?>): Job? =
    pulseJob.value

internal fun writePulseJob(
    pulseJob: MutableState<Job?>,
    value: Job?,
) {
    pulseJob.value = value
}

private fun readShowAttachmentSheet(showAttachmentSheet: MutableState<Boolean>): Boolean =
    showAttachmentSheet.value

private fun writeShowAttachmentSheet(
    showAttachmentSheet: MutableState<Boolean>,
    value: Boolean,
) {
    showAttachmentSheet.value = value
}

private fun readSearchBarVisible(searchBarVisible: MutableState<Boolean>): Boolean =
    searchBarVisible.value

private fun writeSearchBarVisible(
    searchBarVisible: MutableState<Boolean>,
    value: Boolean,
) {
    searchBarVisible.value = value
}

internal fun readThreadSearchQuery(threadSearchQuery: State<String>): String =
    threadSearchQuery.value

private fun readFilteredMessages(filteredMessages: State<List<ChatMessage>>): List<ChatMessage> =
    filteredMessages.value

private fun readConversationSnapshot(conversationSnapshot: State<Conversation?>): Conversation? =
    conversationSnapshot.value

private fun readPeerPresenceSnapshot(peerPresenceSnapshot: State<PresenceSnapshotResponse?>): PresenceSnapshotResponse? =
    peerPresenceSnapshot.value

private fun readPeerTypingSnapshot(peerTypingSnapshot: State<Boolean>): Boolean =
    peerTypingSnapshot.value

private fun copyMessageAction(
    clipboardManager: ClipboardManager,
    activeMessage: ChatMessage,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    clipboardManager.setText(AnnotatedString(activeMessage.plaintext))
    // Showing the toast suspends, so it runs in its own coroutine. The menu below closes right
    // away instead of waiting for the toast to finish.
    coroutineScope.launch {
        showClipboardCopiedToast(toastHostState)
    }
    // Setting pendingMessageActions to null closes the message action menu. Every message action
    // ends this way.
    writePendingMessageActions(pendingMessageActions, null)
}

private fun copyUrlAction(
    clipboardManager: ClipboardManager,
    firstUrl: UrlMatch,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    // Only the first URL match is copied, even when the message holds several.
    clipboardManager.setText(AnnotatedString(firstUrl.url))
    coroutineScope.launch {
        toastHostState.show(ChatToastMessage(ChatToastVariant.Info, clipboardLinkCopiedToastText()))
    }
    writePendingMessageActions(pendingMessageActions, null)
}

private fun toggleStarAction(
    activeMessage: ChatMessage,
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    toastHostState: ChatToastHostState,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    // The flip is based on the message as captured when its menu opened: starred = false sends
    // true. The toast is passed the same value, so it never disagrees with the request.
    val nextStarred = !activeMessage.starred
    component.setMessageStarred(activeMessage.id, nextStarred)
    coroutineScope.launch {
        ChatThreadScreenStarToast(toastHostState, nextStarred)()
    }
    writePendingMessageActions(pendingMessageActions, null)
}

private fun replyAction(
    component: ChatThreadComponent,
    activeMessage: ChatMessage,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    // A reply only records the target id; the draft is left as it is.
    component.setReplyToMessage(activeMessage.id)
    writePendingMessageActions(pendingMessageActions, null)
}

private fun editAction(
    component: ChatThreadComponent,
    activeMessage: ChatMessage,
    coroutineScope: CoroutineScope,
    draft: MutableState<String>,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    component.setEditMessage(activeMessage.id)
    // The composer draft is overwritten with the message's text, so any unsent text already typed
    // there is lost.
    writeDraft(draft, activeMessage.plaintext)
    coroutineScope.launch {
        ChatThreadScreenSaveDraft(component, activeMessage)()
    }
    writePendingMessageActions(pendingMessageActions, null)
}

private fun infoAction(
    activeMessage: ChatMessage,
    pendingMessageInfo: MutableState<ChatMessage?>,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    // The info target is set before the action menu is cleared, so one of the two is always
    // holding the message during the hand-off.
    writePendingMessageInfo(pendingMessageInfo, activeMessage)
    writePendingMessageActions(pendingMessageActions, null)
}

private fun deleteAction(
    activeMessage: ChatMessage,
    pendingMessageDelete: MutableState<ChatMessage?>,
    pendingMessageActions: MutableState<ChatMessage?>,
) {
    // This only stages the message for a confirmation step; nothing is deleted here.
    writePendingMessageDelete(pendingMessageDelete, activeMessage)
    writePendingMessageActions(pendingMessageActions, null)
}

private fun togglePinAction(
    headerActionsConversation: Conversation?,
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    showHeaderActions: MutableState<Boolean>,
    toastHostState: ChatToastHostState,
) {
    // A null conversation counts as unpinned, so the target becomes true. For example, pinned =
    // true gives target = false. The toast gets the same target, so its wording matches what was
    // requested rather than any later reload.
    val target = !(headerActionsConversation?.pinned ?: false)
    component.setPinned(target)
    writeShowHeaderActions(showHeaderActions, false)
    coroutineScope.launch {
        showChatPinToggleToast(toastHostState, target)
    }
}

private fun toggleMuteAction(
    headerActionsConversation: Conversation?,
    component: ChatThreadComponent,
    coroutineScope: CoroutineScope,
    liveNowMs: State<Long>,
    showHeaderActions: MutableState<Boolean>,
    toastHostState: ChatToastHostState,
    showMuteDurationPicker: MutableState<Boolean>,
) {
    // Mute is judged against the live clock, not the stored flag alone. A timed mute whose
    // mutedUntilMs has passed counts as unmuted, so the tap opens the picker instead of unmuting.
    // A null conversation reads as muted = false with no end time.
    val isEffectivelyMuted = effectiveMuted(
        muted = headerActionsConversation?.muted ?: false,
        mutedUntilMs = headerActionsConversation?.mutedUntilMs,
        nowMs = readLiveNowMs(liveNowMs),
    )
    if (isEffectivelyMuted) {
        // Currently muted (forever or timed-but-still-active): unmuting is one-tap, no picker.
        component.setMuted(false)
        // The header menu closes in both branches, before any toast or picker appears.
        writeShowHeaderActions(showHeaderActions, false)
        coroutineScope.launch {
            showConversationMuteToggleToast(toastHostState)
        }
    } else {
        // When not muted, setMuted is never called here. The header menu is swapped for the
        // duration picker, so muting waits on a choice there.
        writeShowHeaderActions(showHeaderActions, false)
        writeShowMuteDurationPicker(showMuteDurationPicker, true)
    }
}

/** Composes bubble plaintext with a short media label when [ChatMessage.mediaRef] is present. */
internal fun bubbleTextFor(
    message: ChatMessage,
    isDownloadingAttachment: Boolean,
): String? {
    // Messages without media keep their plaintext unchanged.
    val mediaRef = message.mediaRef ?: return message.plaintext
    val mediaLabel =
        when {
            // Voice is checked before the download flag so a downloading voice note gets its own
            // label. Swapping these branches would show the generic downloading label for voice
            // notes.
            isVoiceMediaContentType(mediaRef.contentType) ->
                if (isDownloadingAttachment) mediaVoiceNoteDownloadingLabel() else mediaVoiceNoteReadyLabel()
            isDownloadingAttachment -> mediaAttachmentDownloadingLabel()
            else -> mediaAttachmentReadyLabel()
        }
    // A blank body shows only the label. Otherwise a blank line separates them, so "hi" becomes
    // "hi\n\n" plus the label.
    return if (message.plaintext.isBlank()) mediaLabel else "${message.plaintext}\n\n$mediaLabel"
}

/**
 * Any pending send text retires the persisted draft, whatever that text contains.
 */
internal fun shouldRetirePersistedDraftOnSendIdle(pendingSendText: String?): Boolean = pendingSendText != null

internal fun mediaPreviewFallbackText(attachment: DownloadedAttachment): String =
    if (isVoiceMediaContentType(attachment.contentType)) mediaPreviewFallbackVoiceNoteReadyText() else mediaPreviewFallbackAttachmentReadyText()

/**
 * Status hint (if any) for the current attachment state. Returns null when no strip should show.
 */
internal fun attachmentStatusText(state: AttachmentUiState): String? =
    when (state) {
        // Error shows no status strip, just like Idle.
        AttachmentUiState.Idle -> null
        is AttachmentUiState.Error -> null
        is AttachmentUiState.Uploading -> attachmentUploadingStatusText()
        is AttachmentUiState.Ready -> if (isVoiceMediaContentType(state.contentType)) attachmentReadyVoiceNoteStatusText() else attachmentReadyGenericStatusText()
    }

internal fun mediaPreviewFallbackVoiceNoteReadyText(): String = "Voice note ready"

internal fun mediaPreviewFallbackAttachmentReadyText(): String = "Attachment preview ready"

internal fun attachmentUploadingStatusText(): String = "Preparing attachment..."

internal fun attachmentReadyVoiceNoteStatusText(): String = "Voice note ready"

internal fun attachmentReadyGenericStatusText(): String = "Attachment ready"

internal fun mediaExportToastText(
    action: MediaExportAction,
    result: AttachmentExportResult,
): String? =
    when (result) {
        // These inner whens cover every MediaExportAction. A new action needs a case in both
        // Completed and Cancelled.
        AttachmentExportResult.Completed ->
            when (action) {
                MediaExportAction.Play -> mediaExportToastVoiceNotePlayingText()
                MediaExportAction.Open -> mediaExportToastAttachmentOpenedText()
                MediaExportAction.Save -> mediaExportToastAttachmentSavedText()
            }
        AttachmentExportResult.Cancelled ->
            when (action) {
                MediaExportAction.Play -> mediaExportToastPlaybackCancelledText()
                MediaExportAction.Open -> mediaExportToastOpenCancelledText()
                MediaExportAction.Save -> mediaExportToastSaveCancelledText()
            }
        is AttachmentExportResult.Failed -> result.message
    }

internal fun mediaExportToastVoiceNotePlayingText(): String = "Voice note playing"

internal fun mediaExportToastAttachmentOpenedText(): String = "Attachment opened"

internal fun mediaExportToastAttachmentSavedText(): String = "Attachment saved"

internal fun mediaExportToastPlaybackCancelledText(): String = "Playback cancelled"

internal fun mediaExportToastOpenCancelledText(): String = "Open cancelled"

internal fun mediaExportToastSaveCancelledText(): String = "Save cancelled"

internal suspend fun showMediaExportToast(
    toastHostState: ChatToastHostState,
    action: MediaExportAction,
    result: AttachmentExportResult,
) {
    // When the text is null, no toast is shown.
    val text = mediaExportToastText(action, result) ?: return
    // The toast style depends only on the result, and the action only changes the wording.
    val variant =
        when (result) {
            AttachmentExportResult.Completed -> ChatToastVariant.Success
            AttachmentExportResult.Cancelled -> ChatToastVariant.Info
            is AttachmentExportResult.Failed -> ChatToastVariant.Error
        }
    toastHostState.show(ChatToastMessage(variant = variant, text = text))
}

@Composable
private fun MediaPreviewModal(
    readyState: MediaDownloadUiState.Ready?,
    actionInFlight: MediaExportAction?,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    onSave: () -> Unit,
) {
    // The modal is open exactly while a ready download state is present. Passing null closes it.
    ChatModal(
        visible = readyState != null,
        onDismiss = onDismiss,
        title = mediaPreviewModalTitle(),
        size = ChatModalSize.Md,
    ) {
        // This repeats the isOpen condition so readyState is smart-cast to non-null inside the
        // content.
        if (readyState != null) {
            val isVoiceNote = isVoiceMediaContentType(readyState.attachment.contentType)
            AttachmentPreview(attachment = readyState.attachment)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            ) {
                if (isVoiceNote) {
                    // Every button is disabled while any export is in flight, so only one Play,
                    // Open or Save runs at a time. Only the button matching actionInFlight shows a
                    // spinner.
                    ChatButton(
                        onClick = onPlay,
                        variant = ChatButtonVariant.Primary,
                        enabled = actionInFlight == null,
                        loading = actionInFlight == MediaExportAction.Play,
                    ) {
                        Text(mediaPreviewModalPlayButtonLabel())
                    }
                }
                // Open is the primary button unless Play already is, so the modal always has
                // exactly one primary button.
                ChatButton(
                    onClick = onOpen,
                    variant = if (isVoiceNote) ChatButtonVariant.Secondary else ChatButtonVariant.Primary,
                    enabled = actionInFlight == null,
                    loading = actionInFlight == MediaExportAction.Open,
                ) {
                    Text(mediaPreviewModalOpenButtonLabel())
                }
                ChatButton(
                    onClick = onSave,
                    variant = ChatButtonVariant.Secondary,
                    enabled = actionInFlight == null,
                    loading = actionInFlight == MediaExportAction.Save,
                ) {
                    Text(mediaPreviewModalSaveButtonLabel())
                }
                ChatButton(
                    onClick = onDismiss,
                    variant = ChatButtonVariant.Ghost,
                    enabled = actionInFlight == null,
                ) {
                    Text(mediaPreviewModalDismissButtonLabel())
                }
            }
        }
    }
}

/**
 * Input bar below the thread. It stacks optional emoji, edit, reply, attachment-status and length
 * rows above the attach, voice, text field and send row. It holds no state of its own: all text
 * and actions come from the caller.
 */
@Composable
private fun ComposeBar(
    draft: String,
    onDraftChange: (String) -> Unit,
    sendState: SendState,
    attachmentState: AttachmentUiState,
    replyPreview: String?,
    editPreview: String?,
    onCancelReply: () -> Unit,
    onJumpToReplyTarget: (() -> Unit)?,
    onJumpToEditTarget: (() -> Unit)?,
    onCancelEdit: () -> Unit,
    onAttach: () -> Unit,
    onVoiceNote: () -> Unit,
    onSend: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MidavelChat.colors.surface)
            .windowInsetsPadding(WindowInsets.ime)
            .padding(horizontal = MidavelChat.spacing.md, vertical = MidavelChat.spacing.sm),
    ) {
        if (shouldShowEmojiShortcuts(draft, editPreview, replyPreview, attachmentState)) {
            // Keyed on draft so each tap appends to the current text. Without that key the lambda
            // would keep an old draft and drop text typed since.
            val onTapEmoji = remember(draft, onDraftChange) {
                { emoji: String ->
                    onDraftChange(draft + emoji)
                }
            }
            EmojiShortcutRow(onTapEmoji = onTapEmoji)
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        }
        if (editPreview != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            ) {
                // The jump action is optional. With no callback the label is not clickable at all,
                // not just a no-op.
                Text(
                    text = composeBarEditPreviewLabel(editPreview),
                    style = MidavelChat.typography.labelSmall,
                    color = MidavelChat.colors.primary,
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (onJumpToEditTarget != null) Modifier.clickable(onClick = onJumpToEditTarget) else Modifier),
                )
                ChatIconButton(
                    onClick = onCancelEdit,
                    contentDescription = composeBarCancelEditContentDescription(),
                    size = ChatIconButtonSize.Sm,
                ) {
                    // Null because the button already has its own description, so screen readers
                    // do not read it twice.
                    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                }
            }
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        }
        // Edit takes precedence: while editing, the reply row stays hidden even if a reply preview
        // is set.
        if (replyPreview != null && editPreview == null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            ) {
                Text(
                    text = composeBarReplyPreviewLabel(replyPreview),
                    style = MidavelChat.typography.labelSmall,
                    color = MidavelChat.colors.primary,
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f)
                        .then(if (onJumpToReplyTarget != null) Modifier.clickable(onClick = onJumpToReplyTarget) else Modifier),
                )
                ChatIconButton(
                    onClick = onCancelReply,
                    contentDescription = composeBarCancelReplyContentDescription(),
                    size = ChatIconButtonSize.Sm,
                ) {
                    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                }
            }
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        }
        attachmentStatusText(attachmentState)?.let { statusText ->
            Text(
                text = statusText,
                style = MidavelChat.typography.labelSmall,
                color = MidavelChat.colors.textSecondary,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        }
        // A null label shows no counter row. Keep 4096 in step with the colour check and the send
        // button's limit below.
        composeBarLengthCounterLabel(
            length = draft.length,
            max = 4096,
            warningThreshold = 3500,
        )?.let { counterLabel ->
            Text(
                text = counterLabel,
                style = MidavelChat.typography.labelSmall,
                color = if (draft.length > 4096) {
                    MidavelChat.colors.danger
                } else {
                    MidavelChat.colors.textSecondary
                },
                maxLines = 1,
            )
            Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Attach is blocked only while an upload is in progress. It stays enabled while a
            // message is sending.
            ChatIconButton(
                onClick = onAttach,
                contentDescription = composeBarAttachContentDescription(),
                size = ChatIconButtonSize.Md,
                enabled = attachmentState !is AttachmentUiState.Uploading,
            ) {
                Icon(imageVector = Icons.Filled.AttachFile, contentDescription = null)
            }
            Spacer(modifier = Modifier.width(MidavelChat.spacing.xs))
            // Voice notes are also blocked while a message is sending, unlike attach.
            ChatIconButton(
                onClick = onVoiceNote,
                contentDescription = composeBarRecordVoiceNoteContentDescription(),
                size = ChatIconButtonSize.Md,
                enabled = attachmentState !is AttachmentUiState.Uploading &&
                    sendState !is SendState.Sending,
            ) {
                Icon(imageVector = Icons.Filled.Mic, contentDescription = null)
            }
            Spacer(modifier = Modifier.width(MidavelChat.spacing.xs))
            ChatTextField(
                value = draft,
                onValueChange = onDraftChange,
                modifier = Modifier.weight(1f),
                placeholder = composeBarPlaceholder(),
                singleLine = false,
            )
            Spacer(modifier = Modifier.width(MidavelChat.spacing.xs))
            // Sending needs either non-blank text or a ready attachment. A whitespace-only draft
            // with a ready attachment still sends. A draft of 4097 characters disables send even
            // with an attachment.
            ChatIconButton(
                onClick = onSend,
                contentDescription = composeBarSendContentDescription(),
                size = ChatIconButtonSize.Md,
                enabled = (draft.isNotBlank() || attachmentState is AttachmentUiState.Ready) &&
                    sendState !is SendState.Sending &&
                    draft.length <= 4096,
            ) {
                Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = null)
            }
        }
    }
}
