package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.AttachmentUiState
import java.time.Month
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Emoji offered as one-tap shortcut chips in the compose bar.
 */
val EMOJI_QUICK_SHORTCUTS: List<String> = listOf(
    "❤️", "👍", "😂", "🎉", "😢", "🙏",
)

/**
 * Trailing punctuation characters stripped from a URL match — these are typically
 * sentence punctuation that follows the URL in prose rather than part of the URL
 * itself.
 */
private val URL_TRIM_TRAILING_PUNCT: Set<Char> = setOf('.', ',', '!', '?', ';', ':', '\'', '"')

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
        untilEpochDays - nowEpochDays == 1L -> "until tomorrow"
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
fun extractUrls(text: String): List<UrlMatch> {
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
            out.add(UrlMatch(value = text.substring(schemeStart, end), start = schemeStart, end = end))
        }
        // Move past the trailing-stripped end so we don't re-match into trailing punctuation.
        i = maxOf(end, schemeStart + schemeLen)
    }
    // Matches come in order of appearance and never overlap, since each search starts at or after
    // the previous end. Empty or scheme-free text yields an empty list.
    return out
}
