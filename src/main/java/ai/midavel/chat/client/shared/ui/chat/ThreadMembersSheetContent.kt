/*
 * Renders the member list for a thread: a title built from the row count, an action hint, then
 * either an empty-state message or one row per member id, followed by an optional add-member field
 * and a close row. Each row reports taps, long presses and removal requests through the caller's
 * callbacks and holds no state of its own. The add-member draft lives in a MutableState owned by
 * the caller. The draft is validated on every recomposition, and that single result both enables
 * the button and supplies the trimmed id that is submitted.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatTextField
import ai.midavel.chat.uikit.theme.MidavelChat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

import kotlin.text.take

/**
 * The opt-in is required because combinedClickable, used for the tap and long-press handling on
 * each row, is marked as an experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ThreadMembersSheetContent(
    rows: List<String>,
    selfUserId: String?,
    onLongPressRow: (String) -> Unit,
    onCopyRow: (String) -> Unit,
    canAddMember: Boolean,
    onDismiss: () -> Unit,
    canRemoveMembers: Boolean,
    onRequestRemoveMember: (String) -> Unit,
    addMemberDraft: MutableState<String>,
    onAddMember: (String) -> Unit,
) {
    // The title receives rows.size, so an empty list gives a count of zero while the empty-state
    // text below is shown.
    Column(modifier = Modifier.padding(vertical = MidavelChat.spacing.sm)) {
        Text(
            text = membersSheetTitle(rows.size),
            modifier =
                Modifier.padding(
                    horizontal = MidavelChat.spacing.lg,
                    vertical = MidavelChat.spacing.sm,
                ),
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.titleMedium,
        )
        Text(
            text = membersSheetActionHint(),
            modifier =
                Modifier.padding(
                    horizontal = MidavelChat.spacing.lg,
                    vertical = MidavelChat.spacing.xs,
                ),
            color = MidavelChat.colors.textMuted,
            style = MidavelChat.typography.labelSmall,
        )
        if (rows.isEmpty()) {
            Text(
                text = membersSheetEmptyFallback(),
                modifier =
                    Modifier.padding(
                        horizontal = MidavelChat.spacing.lg,
                        vertical = MidavelChat.spacing.md,
                    ),
                color = MidavelChat.colors.textMuted,
                style = MidavelChat.typography.bodyMedium,
            )
        } else {
            // Rows are drawn in list order with no de-duplication, so an id that appears twice is
            // shown twice, and each copy gets its own handlers.
            rows.forEach { row ->
                val rowIsSelf = selfUserId != null && row == selfUserId
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onLongClick = {
                                    if (!rowIsSelf) {
                                        // A long press on the user's own row does nothing. A plain
                                        // tap still reaches onCopyRow for every row, including the
                                        // user's own.
                                        onLongPressRow(row)
                                    }
                                },
                                onClick = { onCopyRow(row) },
                            ).padding(
                                horizontal = MidavelChat.spacing.lg,
                                vertical = MidavelChat.spacing.md,
                            ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The weight makes the id take all space left over by the remove glyph.
                    // maxLines = 1 stops a long id from wrapping the row.
                    Text(
                        text = row,
                        modifier = Modifier.weight(1f),
                        color = MidavelChat.colors.text,
                        maxLines = 1,
                        style = MidavelChat.typography.bodyMedium,
                    )
                    // The remove glyph needs both the caller's permission and a row that is not
                    // the user's own. For example, with canRemoveMembers true and selfUserId "u1",
                    // row "u1" shows no glyph while row "u2" does.
                    if (canRemoveMembers && !rowIsSelf) {
                        Spacer(modifier = Modifier.width(MidavelChat.spacing.sm))
                        Text(
                            text = groupMemberRemoveGlyph(),
                            modifier =
                                Modifier
                                    .clickable { onRequestRemoveMember(row) }
                                    .semantics {
                                        // The glyph is a plain Text, so these semantics give it a
                                        // spoken label and a Button role for accessibility
                                        // services.
                                        contentDescription = groupMemberRemoveContentDescription()
                                        role = Role.Button
                                    }.padding(
                                        horizontal = MidavelChat.spacing.sm,
                                        vertical = MidavelChat.spacing.xs,
                                    ),
                            color = MidavelChat.colors.textMuted,
                            style = MidavelChat.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        if (canAddMember) {
            // Reading addMemberDraft.value here means a new validation result is computed whenever
            // the draft changes. The onClick lambda below captures the result from the same
            // composition as the enabled flag, so the two cannot disagree.
            val addValidation = validatePeerUserIdInput(addMemberDraft.value)
            Spacer(modifier = Modifier.height(MidavelChat.spacing.sm))
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = MidavelChat.spacing.lg),
                color = MidavelChat.colors.border,
            )
            Spacer(modifier = Modifier.height(MidavelChat.spacing.sm))
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = MidavelChat.spacing.lg,
                            vertical = MidavelChat.spacing.xs,
                        ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            ) {
                ChatTextField(
                    value = addMemberDraft.value,
                    onValueChange = { addMemberDraft.value = it.take(257) },
                    modifier = Modifier.weight(1f),
                    placeholder = chatThreadGroupAddMemberPlaceholder(),
                    singleLine = true,
                )
                ChatButton(
                    onClick = {
                        if (addValidation is PeerUserIdValidation.Valid) {
                            // The trimmed value from the validation result is submitted, not the
                            // raw draft.
                            onAddMember(addValidation.trimmed)
                            // The draft is cleared only after onAddMember returns, and clearing it
                            // recomposes the field with empty text.
                            addMemberDraft.value = ""
                        }
                    },
                    variant = ChatButtonVariant.Primary,
                    enabled = addValidation is PeerUserIdValidation.Valid,
                ) {
                    Text(text = chatThreadGroupAddMemberButtonLabel())
                }
            }
        }
        // The close row is always shown, whether the list is empty or the add section is hidden.
        ThreadHeaderActionRow(
            label = sheetCloseLabel(),
            onClick = onDismiss,
        )
    }
}
