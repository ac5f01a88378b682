package ai.midavel.chat.client.shared.ui.chat

import java.time.DayOfWeek

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Time label for a chat list row (e.g. `09:38` or `Mon`).
 *
 * Rules (epoch ms in [timeZone]):
 * - Less than a minute ago: `Now`.
 * - Today: `HH:mm` (24-hour, zero-padded).
 * - Yesterday: `Yesterday`.
 * - 2–6 calendar days ago: three-letter weekday (`Mon` … `Sun`).
 * - Older, same calendar year: `DD/MM`.
 * - Older, prior years: `DD/MM/YY` (two-digit year).
 *
 * Null when [epochMs] is null.
 */
fun relativeChatListTimestamp(
    epochMs: Long?,
    nowMs: Long,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String? {
    if (epochMs == null) return null
    val deltaMs = nowMs - epochMs
    // A message stamped after now (negative delta) skips "Now" and falls through to the calendar
    // rules below.
    if (deltaMs in 0..<ONE_MINUTE_MS) {
        return "Now"
    }

    val messageLdt = Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(timeZone)
    val nowLdt = Instant.fromEpochMilliseconds(nowMs).toLocalDateTime(timeZone)
    val messageDate = messageLdt.date
    val nowDate = nowLdt.date
    if (messageDate == nowDate) {
        return formatHourMinute(messageLdt.hour, messageLdt.minute)
    }

    // Counts calendar days, not 24-hour spans: 23:50 yesterday seen at 00:10 today gives 1, so
    // "Yesterday" is shown.
    val daysBetween = nowDate.toEpochDays() - messageDate.toEpochDays()
    if (daysBetween == 1) {
        return "Yesterday"
    }
    // A future date gives a negative count and falls through to the DD/MM form.
    if (daysBetween in 2..6) {
        return chatListDayOfWeekAbbrev(messageDate.dayOfWeek)
    }

    val day = messageDate.dayOfMonth.toString().padStart(2, '0')
    val month = messageDate.monthNumber.toString().padStart(2, '0')
    return if (messageDate.year == nowDate.year) {
        "$day/$month"
    } else {
        // Only the last two digits are kept and padded, so 2005 becomes "05".
        val year2 = (messageDate.year % 100).toString().padStart(2, '0')
        "$day/$month/$year2"
    }
}

private fun formatHourMinute(
    hour: Int,
    minute: Int,
): String {
    val hh = hour.toString().padStart(2, '0')
    val mm = minute.toString().padStart(2, '0')
    return "$hh:$mm"
}

internal fun chatListDayOfWeekAbbrev(day: DayOfWeek): String =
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

private const val ONE_MINUTE_MS = 60_000L
