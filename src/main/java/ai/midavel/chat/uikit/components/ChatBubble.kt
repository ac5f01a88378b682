package ai.midavel.chat.uikit.components

import ai.midavel.chat.uikit.theme.ChatColors
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Which side of the thread a given bubble sits on.
 */
public enum class ChatBubbleSide {
    /** From the signed-in user — right-aligned, primary-tinted. */
    Outgoing,
    /** From a non-self participant — left-aligned, surface-toned. */
    Incoming,
    /**
     * System note / tool output — centred, muted, no avatar lane. Use for
     * any non-conversation chrome rendered inside the message timeline
     * (e.g. room-create notices, sender errors, inference-failure inline
     * bubbles).
     */
    System,
}

/**
 * Delivery-state receipt shown on outgoing bubbles. The component only
 * owns the **visual** mapping; derivation lives in [deriveReceipt].
 *
 * - [None]: incoming bubble (no receipt lane).
 * - [Pending]: outgoing message not yet acknowledged by the server
 *   (`deliveredAtMs == null`).
 * - [Delivered]: server has the row (`deliveredAtMs != null`,
 *   `readAtMs == null`).
 * - [Read]: recipient has opened the message (`readAtMs != null`).
 */
public enum class ChatBubbleReceipt { None, Pending, Delivered, Read }

/** Vertical top padding (dp) applied between a bubble and its predecessor from the same author. */
internal const val GROUPED_TOP_PADDING_DP = 1

/** Maximum bubble width in dp. */
private const val MAX_BUBBLE_WIDTH = 320
/**
 * The outgoing timestamp is onPrimary at 80% alpha, so it reads slightly dimmer than the body text
 * on the same fill.
 */
private const val OUTGOING_META_ALPHA = 0.8f

/**
 * Pure-data palette returned by [resolveBubbleColors]. Kept outside the
 * composable so it can be checked without a Compose runtime.
 */
public data class ChatBubbleStateColors(
    val container: Color,
    val text: Color,
    val timestamp: Color,
)

/**
 * Resolve the bubble palette for a given [ChatBubbleSide] against the
 * supplied [ChatColors]. The dispatch is exhaustive over [ChatBubbleSide]
 * — adding a fourth state or forgetting a mapping becomes a non-
 * exhaustive `when` compile error rather than a silent default branch.
 */
public fun resolveBubbleColors(side: ChatBubbleSide, colors: ChatColors): ChatBubbleStateColors =
    when (side) {
        /**
         * The outgoing text uses onPrimary, which assumes chatBubbleOutgoing is a primary-like
         * fill.
         */
        ChatBubbleSide.Outgoing -> ChatBubbleStateColors(
            container = colors.chatBubbleOutgoing,
            text = colors.onPrimary,
            timestamp = colors.onPrimary.copy(alpha = OUTGOING_META_ALPHA),
        )
        ChatBubbleSide.Incoming -> ChatBubbleStateColors(
            container = colors.chatBubbleIncoming,
            text = colors.text,
            timestamp = colors.textMuted,
        )
        ChatBubbleSide.System -> ChatBubbleStateColors(
            container = colors.chatBubbleSystem,
            text = colors.textSecondary,
            timestamp = colors.textMuted,
        )
    }

/**
 * Three-corner-rounded speech bubble shape with a tighter top corner
 * on the speaker's side. System bubbles use a fully-rounded pill shape.
 */
@Composable
public fun bubbleShapeFor(side: ChatBubbleSide): Shape {
    // RoundedCornerShape resolves start and end against the layout direction, so in RTL the tight
    // corner still sits on the same side as the Alignment.End or Alignment.Start chosen below.
    val r = MidavelChat.radius
    return when (side) {
        // The tight top-end corner points toward the right-aligned sender.
        ChatBubbleSide.Outgoing -> RoundedCornerShape(
            topStart = r.lg, topEnd = r.xs, bottomEnd = r.lg, bottomStart = r.lg,
        )
        // Incoming bubbles mirror Outgoing, with the tight corner at top-start.
        ChatBubbleSide.Incoming -> RoundedCornerShape(
            topStart = r.xs, topEnd = r.lg, bottomEnd = r.lg, bottomStart = r.lg,
        )
        ChatBubbleSide.System -> RoundedCornerShape(r.pill)
    }
}

/**
 * Convenience overload — wraps [text] in an [AnnotatedString] without span
 * metadata. Useful for plain-prose bubbles.
 */
@Composable
public fun ChatBubble(
    text: String,
    side: ChatBubbleSide,
    timestamp: String,
    modifier: Modifier = Modifier,
    receipt: ChatBubbleReceipt = ChatBubbleReceipt.None,
) {
    // Passing a null tap handler keeps plain-string bubbles non-clickable.
    ChatBubble(
        text = AnnotatedString(text),
        side = side,
        timestamp = timestamp,
        modifier = modifier,
        receipt = receipt,
        onTextOffsetTap = null,
    )
}

/**
 * Single message-bubble primitive. Side-aware: every visual property —
 * alignment, shape corners, fill, text colour, meta colour — is derived
 * from [side] and the active [ChatColors]/[ChatTypography] read off
 * [MidavelChat]. Callers just pass [side] + [text] and the primitive does
 * the rest.
 *
 * @param text rendered body text; may carry span styling.
 * @param timestamp short label rendered under the bubble (e.g. "14:23").
 * @param receipt delivery state for outgoing bubbles. Ignored when
 *   [side] is [ChatBubbleSide.Incoming].
 * @param onTextOffsetTap when non-null, the body becomes clickable and
 *   receives the tapped character offset.
 * @param emphasised renders the body in the headline style.
 * @param groupedWithPrevious collapses the top padding for consecutive
 *   bubbles from the same author; ignored for system bubbles.
 */
@Composable
public fun ChatBubble(
    text: AnnotatedString,
    side: ChatBubbleSide,
    timestamp: String,
    modifier: Modifier = Modifier,
    receipt: ChatBubbleReceipt = ChatBubbleReceipt.None,
    onTextOffsetTap: ((Int) -> Unit)? = null,
    emphasised: Boolean = false,
    groupedWithPrevious: Boolean = false,
) {
    val colors = resolveBubbleColors(side, MidavelChat.colors)
    val horizontalAlignment = when (side) {
        ChatBubbleSide.Outgoing -> Alignment.End
        ChatBubbleSide.Incoming -> Alignment.Start
        ChatBubbleSide.System -> Alignment.CenterHorizontally
    }
    val bubbleShape = bubbleShapeFor(side)

    // Grouping never applies to system bubbles, so they always get the full spacing.xs gap even
    // when the caller passes groupedWithPrevious = true.
    val effectiveGroupedWithPrevious = groupedWithPrevious && side != ChatBubbleSide.System
    // A grouped bubble gets a 1 dp top gap instead of spacing.xs, which draws consecutive messages
    // from one author close together.
    val topPadding = if (effectiveGroupedWithPrevious) GROUPED_TOP_PADDING_DP.dp else MidavelChat.spacing.xs

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = MidavelChat.spacing.md, end = MidavelChat.spacing.md, top = topPadding, bottom = MidavelChat.spacing.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = horizontalAlignment,
    ) {
        // The width cap keeps long messages at 320 dp or less. Clipping to the bubble shape keeps
        // the body and any tap feedback inside the rounded corners.
        Box(
            modifier = Modifier
                .widthIn(max = MAX_BUBBLE_WIDTH.dp)
                .clip(bubbleShape)
                .background(colors.container, shape = bubbleShape)
                .padding(horizontal = MidavelChat.spacing.md, vertical = MidavelChat.spacing.sm),
            contentAlignment = Alignment.TopStart,
        ) {
            // System bubbles always use labelMedium, so emphasised has no effect on them.
            val bodyStyle = when {
                side == ChatBubbleSide.System -> MidavelChat.typography.labelMedium
                emphasised -> MidavelChat.typography.headlineMedium
                else -> MidavelChat.typography.bodyMedium
            }
            val bodyTextAlign = when (side) {
                ChatBubbleSide.System -> TextAlign.Center
                else -> TextAlign.Start
            }
            // With no tap handler the body is plain Text and does not react to taps.
            if (onTextOffsetTap == null) {
                Text(
                    text = text,
                    style = bodyStyle.copy(color = colors.text),
                    textAlign = bodyTextAlign,
                )
            } else {
                // ClickableText has no textAlign parameter, so the alignment travels inside the
                // style here, unlike the Text branch above.
                ClickableText(
                    text = text,
                    style = bodyStyle.copy(color = colors.text, textAlign = bodyTextAlign),
                    onClick = onTextOffsetTap,
                )
            }
        }
        // System bubbles get no meta row, so their timestamp and receipt are never shown or
        // announced.
        if (side != ChatBubbleSide.System) {
            val metaDescription = bubbleMetaContentDescription(side, timestamp, receipt)
            // Merging descendants and setting one description makes a screen reader announce the
            // row as a single label, such as "Sent at 14:23, delivered", instead of the raw
            // timestamp and the tick glyph.
            Row(
                modifier = Modifier
                    .padding(top = MidavelChat.spacing.xs)
                    .semantics(mergeDescendants = true) { contentDescription = metaDescription },
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = timestamp,
                    color = colors.timestamp,
                    style = MidavelChat.typography.labelSmall,
                )
                // Receipts render only on outgoing bubbles. Incoming and system bubbles ignore the
                // receipt argument, and None adds no glyph.
                if (side == ChatBubbleSide.Outgoing && receipt != ChatBubbleReceipt.None) {
                    val glyph = receiptGlyph(receipt)
                    Text(
                        text = glyph,
                        color = colors.timestamp,
                        style = MidavelChat.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Accessibility label for the receipt state. Returns null for
 * [ChatBubbleReceipt.None]; the meta description falls back to the
 * timestamp-only label in that case.
 */
public fun receiptAccessibilityLabel(receipt: ChatBubbleReceipt): String? = when (receipt) {
    // These capitalised labels are lowercased when they are embedded in the meta description.
    ChatBubbleReceipt.Pending -> "Sending"
    ChatBubbleReceipt.Delivered -> "Delivered"
    ChatBubbleReceipt.Read -> "Read"
    ChatBubbleReceipt.None -> null
}

/** Exposed as a pure helper so the merged contentDescription can be checked
 *  without requiring a Compose runtime or semantics-tree inspection. */
public fun bubbleMetaContentDescription(
    side: ChatBubbleSide,
    timestamp: String,
    receipt: ChatBubbleReceipt,
): String = when (side) {
    ChatBubbleSide.Outgoing -> {
        val receiptLabel = receiptAccessibilityLabel(receipt)
        // The label is lowercased to sit mid-sentence. For example, "14:23" with Delivered gives
        // "Sent at 14:23, delivered", and with None gives "Sent at 14:23".
        if (receiptLabel != null) "Sent at $timestamp, ${receiptLabel.lowercase()}" else "Sent at $timestamp"
    }
    ChatBubbleSide.Incoming -> "Received at $timestamp"
    // The meta row is skipped for System, so this empty string is never used by ChatBubble itself.
    ChatBubbleSide.System -> ""
}

/**
 * None maps to an empty glyph, but ChatBubble never renders it because of the guard at the call
 * site.
 */
public fun receiptGlyph(receipt: ChatBubbleReceipt): String = when (receipt) {
    ChatBubbleReceipt.Pending -> "⏱"
    ChatBubbleReceipt.Delivered -> "✓"
    ChatBubbleReceipt.Read -> "✓✓"
    ChatBubbleReceipt.None -> ""
}

/**
 * Derive the receipt state for an outgoing bubble from the delivery /
 * read timestamps. Pure function — kept outside the composable.
 *
 * Precedence: a [readAtMs] stamp wins over a [deliveredAtMs] stamp
 * (a message that has been read is implicitly also delivered); a
 * missing [deliveredAtMs] means the row was written locally but the
 * server has not echoed it back yet.
 */
public fun deriveReceipt(deliveredAtMs: Long?, readAtMs: Long?): ChatBubbleReceipt = when {
    // Read wins even when deliveredAtMs is null. For example, deriveReceipt(null, 5) returns Read,
    // not Pending.
    readAtMs != null -> ChatBubbleReceipt.Read
    deliveredAtMs != null -> ChatBubbleReceipt.Delivered
    else -> ChatBubbleReceipt.Pending
}
