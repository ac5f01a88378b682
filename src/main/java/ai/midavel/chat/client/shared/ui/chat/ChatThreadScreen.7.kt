package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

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
    newerCount > 99 -> "↓ 99+ newer"
    else -> "↓ $newerCount newer"
}

// Returns the tint to use for the pulse highlight: the primary colour
// at 18% alpha.
internal fun pulseHighlightTint(primary: Color): Color {
    return primary.copy(alpha = 0.18f)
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
    maxGapMs: Long = 60_000L,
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
    maxGapMs: Long = 60_000L,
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
    return if (body.length > 60) body.take(60).trimEnd() + "…" else body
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
    if (trimmed.length > 12) return false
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
            val codePoint = 0x10000 + ((ch.code - 0xD800) shl 10) + (trimmed[i + 1].code - 0xDC00)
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
