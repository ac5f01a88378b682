package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.client.shared.nav.chat.DownloadedAttachment
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.datetime.TimeZone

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
            .height(240.dp)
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
    conversationDisplayTitle(conversation, conversationId)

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
