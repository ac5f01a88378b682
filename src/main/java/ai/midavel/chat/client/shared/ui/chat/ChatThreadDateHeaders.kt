/*
 * Builds the row list for a chat thread by walking messages in their given order and emitting a
 * date header whenever the local calendar day changes. Each header's label is then chosen from the
 * day distance to now. Now and every message timestamp go through the same time zone, so day
 * boundaries and the Today and Yesterday checks agree. Weekday and month names come from fixed
 * English lookup tables.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage

import java.time.DayOfWeek
import java.time.Month

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Inserts a [ChatThreadRow.DateHeader] before each message whose calendar day (in [timeZone]) differs from
 * the previous message's, keeping the order of [messages]. Labels: `Today`, `Yesterday`, the weekday for
 * 2–6 days ago, `Tue, Mar 4` within the current year, otherwise `Mar 4, 2023`.
 */
fun groupChatThreadRows(
    messages: List<ChatMessage>,
    nowMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): List<ChatThreadRow> {
    // Empty input returns early, so no header ever appears without a message.
    if (messages.isEmpty()) return emptyList()
    val nowLdt = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(timeZone)
    // Computed once, so every header is measured against the same current day.
    val nowEpochDays = nowLdt.date.toEpochDays().toLong()
    // The size is only a capacity hint, and the list grows past it if more headers are needed.
    val result = ArrayList<ChatThreadRow>(messages.size + 8)
    var lastDay: Long? = null
    for (m in messages) {
        val ldt = Instant.fromEpochMilliseconds(m.sentAtMs).toLocalDateTime(timeZone)
        val epochDay = ldt.date.toEpochDays().toLong()
        // A header is emitted on any change from the previous message's day. Unsorted input on
        // days 5, 6 and 5 therefore yields three headers, with day 5 appearing twice.
        if (lastDay == null || epochDay != lastDay) {
            result.add(
                ChatThreadRow.DateHeader(
                    label = dateHeaderLabel(
                        messageYear = ldt.date.year,
                        messageMonth = ldt.date.month,
                        messageDay = ldt.date.dayOfMonth,
                        messageWeekday = ldt.date.dayOfWeek,
                        messageEpochDays = epochDay,
                        nowEpochDays = nowEpochDays,
                        nowYear = nowLdt.date.year,
                    ),
                    epochDays = epochDay,
                ),
            )
            lastDay = epochDay
        }
        result.add(ChatThreadRow.Message(m))
    }
    return result
}

internal fun dateHeaderLabel(
    messageYear: Int,
    messageMonth: Month,
    messageDay: Int,
    messageWeekday: DayOfWeek,
    messageEpochDays: Long,
    nowEpochDays: Long,
    nowYear: Int,
): String {
    // For example, now on epoch day 19000 and a message on 18996 gives 4, so only the weekday is
    // shown. A future message gives a negative delta and falls through to the date branches.
    val delta = nowEpochDays - messageEpochDays
    return when {
        delta == 0L -> "Today"
        delta == 1L -> "Yesterday"
        delta in 2..6 -> abbreviatedDayOfWeekFull(messageWeekday)
        messageYear == nowYear -> "${abbreviatedDayOfWeekFull(messageWeekday)}, ${
            monthShortName(messageMonth)
        } $messageDay"
        else -> "${monthShortName(messageMonth)} $messageDay, $messageYear"
    }
}

/** Three-letter English weekday (`Mon` … `Sun`). */
internal fun abbreviatedDayOfWeekFull(day: DayOfWeek): String =
    when (day) {
        DayOfWeek.MONDAY -> "Mon"
        DayOfWeek.TUESDAY -> "Tue"
        DayOfWeek.WEDNESDAY -> "Wed"
        DayOfWeek.THURSDAY -> "Thu"
        DayOfWeek.FRIDAY -> "Fri"
        DayOfWeek.SATURDAY -> "Sat"
        DayOfWeek.SUNDAY -> "Sun"
        else -> "—"
    }

/** Short month name (**Jan** … **Dec**). */
internal fun monthShortName(month: Month): String =
    when (month) {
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
        else -> "—"
    }
