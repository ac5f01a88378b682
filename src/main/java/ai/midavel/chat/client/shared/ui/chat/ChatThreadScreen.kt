package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.client.shared.nav.chat.AttachmentUiState
import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.client.shared.nav.chat.MediaDownloadUiState
import ai.midavel.chat.client.shared.nav.chat.SendState
import ai.midavel.chat.client.shared.platform.UrlOpener
import ai.midavel.chat.uikit.components.ChatBubbleSide
import ai.midavel.chat.uikit.components.ChatIconButton
import ai.midavel.chat.uikit.components.ChatIconButtonSize
import ai.midavel.chat.uikit.components.ChatTextField
import ai.midavel.chat.uikit.components.ChatToastHost
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant
import ai.midavel.chat.uikit.components.rememberChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val EMOJI_QUICK_SHORTCUTS: List<String> = listOf(
  "\u2764\ufe0f", "\ud83d\udc4d", "\ud83d\ude02", "\ud83c\udf89", "\ud83d\ude22", "\ud83d\ude4f",
)

internal const val EMOJI_ONLY_MAX_CHARS = 12

/** Characters stripped from the end of a detected URL. */
private val URL_TRIM_TRAILING_PUNCT: Set<Char> = setOf('.', ',', '!', '?', ';', ':', '\'', '"')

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
      if (saved.isNotEmpty()) {
        draft = saved
      }
      draftHydrated = true
    }
  }
  var mediaExportAction by remember { mutableStateOf<MediaExportAction?>(null) }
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
      val index = rowsForJumpLookup.value.indexOfFirst { it.key == messageId }
      if (index >= 0) {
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
            presenceOnline = peerPresenceSnapshot?.online,
            presenceLastSeenBucketMs = peerPresenceSnapshot?.lastSeenBucketMs,
            peerTyping = peerTypingSnapshot,
          ),
          effectiveMuted(
            conversationSnapshot?.muted == true,
            conversationSnapshot?.mutedUntilMs,
            liveNowMs,
          ),
          component::onBack,
          component::toggleMute,
          component::onOpenInfo,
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
            filteredMessages.sortedByDescending { it.timeMs }.map { it.id }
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
        val sortedNewestLast = remember(visibleMessages) { visibleMessages.sortedBy { it.timeMs } }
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
            // Row keys must be unique in a LazyColumn. The same key is what jump requests and the
            // pulse highlight match against.
            items(reversed, key = { it.key }) { row ->
              val pulseTint by animateColorAsState(
                targetValue = if (row.key == pulseHighlightMessageId) {
                  MidavelChat.colors.accent.copy(alpha = PULSE_TINT_ALPHA)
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
                onToggleTimestamp = { id ->
                  expandedTimestampMessageId = if (expandedTimestampMessageId == id) null else id
                },
                onLongPress = { message -> pendingMessageActions = message },
                onOpenUrl = { url -> urlOpener.open(url) },
                onOpenMedia = { message -> coroutineScope.launch { component.downloadMedia(message.id) } },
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
          { coroutineScope.launch { component.retrySend() } },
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
              coroutineScope.launch { component.sendMessage(toSend) }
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
          coroutineScope.launch { component.pickAttachment(kind) }
        },
      )

      MediaPreviewModal(
        mediaDownloadState as? MediaDownloadUiState.Ready,
        mediaExportAction,
        component::dismissMediaPreview,
        {
          coroutineScope.launch {
            // The action marker is set for the duration of the call, which lets the preview show
            // which export is running. The toast appears only after the call returns.
            mediaExportAction = MediaExportAction.Save
            component.saveMedia()
            mediaExportAction = null
            toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Saved"))
          }
        },
        {
          coroutineScope.launch {
            mediaExportAction = MediaExportAction.Share
            component.shareMedia()
            mediaExportAction = null
            toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Shared"))
          }
        },
        {
          coroutineScope.launch {
            mediaExportAction = MediaExportAction.Open
            component.openMediaExternally()
            mediaExportAction = null
            toastHostState.show(ChatToastMessage(ChatToastVariant.Info, "Opened"))
          }
        },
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
        component.toggleStar(activeMessage.id)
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
        component.openDirectChat(userId)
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
        component.unstarMessage(messageId)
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
    AlertDialog(
      onDismissRequest = { showMuteDurationPicker = false },
      confirmButton = {},
      dismissButton = {
        TextButton(onClick = { showMuteDurationPicker = false }) { Text("Cancel") }
      },
      title = { Text("Mute notifications") },
      text = {
        Column {
          for (option in MuteDurationOption.entries) {
            TextButton(
              onClick = {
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
              modifier = Modifier.fillMaxWidth(),
            ) { Text(muteDurationOptionLabel(option)) }
          }
        }
      },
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
