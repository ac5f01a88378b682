package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.ChatMessage
import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.chat.model.Kind
import ai.midavel.chat.uikit.components.ChatBubbleSide
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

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
    threshold: Int = 100,
): Boolean = newLength > oldLength && (newLength - oldLength) >= threshold
