/*
 * Renders the archived-conversations screen in Compose. ArchivedChatsScreen reads the component's
 * archived list as state and draws a header with a back button. Below it comes either an
 * empty-state message or a lazy list of rows, with a toast host laid over the bottom. Each row
 * sends taps back to the component, either to open the conversation or to unarchive it.
 * Unarchiving also launches a coroutine, in a scope tied to the composition, that shows an info
 * toast. The top-level string functions keep each fixed label in one place.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.chat.model.Conversation
import ai.midavel.chat.client.shared.nav.chat.ArchivedChatsComponent
import ai.midavel.chat.uikit.components.ChatBadgeVariant
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatCountBadge
import ai.midavel.chat.uikit.components.ChatToastHost
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant
import ai.midavel.chat.uikit.components.rememberChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import kotlinx.coroutines.launch

/**
 * Text of the toast shown after a row's Unarchive button is tapped.
 */
fun unarchivedConfirmationToastText(): String = "Unarchived"

fun emptyArchivedTitle(): String = "No archived chats"

/**
 * The two literals are joined into one paragraph, which EmptyArchived shows centered under the
 * title.
 */
fun emptyArchivedBody(): String =
    "Long-press a conversation in the chat list and tap Archive to send it here. " +
        "Archived chats stay out of the main list until you unarchive them."

fun archivedChatsBackButtonLabel(): String = "Back"

fun archivedChatsHeaderTitle(): String = "Archived chats"

fun archivedRowUnarchiveButtonLabel(): String = "Unarchive"

fun archivedRowOpenContentDescription(): String = "Open conversation"

/**
 * Archived chats screen. Stateless wiring to [ArchivedChatsComponent]; unarchiving a row
 * shows a non-blocking toast confirmation.
 */
@Composable
fun ArchivedChatsScreen(
    component: ArchivedChatsComponent,
    modifier: Modifier = Modifier
) {
    // collectAsState with no initial value means archivedConversations is a StateFlow. Its current
    // value is used on first composition, and each new list recomposes the screen. An unarchived
    // row disappears only once the component emits a list without it.
    val archived by component.archivedConversations.collectAsState()
    // Both the toast state and the scope are remembered, so they survive recomposition. The scope
    // is cancelled when the screen leaves composition, which also cancels a toast that is still
    // showing.
    val toastHostState = rememberChatToastHostState()
    val toastScope = rememberCoroutineScope()

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MidavelChat.colors.background
    ) {
        // The Box lets the toast host overlay the column without taking layout space from the
        // list.
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                ArchivedHeader(onBack = component::goBack)
                // weight(1f) gives the empty state all the height under the header, so its
                // centered text sits in the middle of the remaining area.
                if (archived.isEmpty()) {
                    EmptyArchived(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = MidavelChat.spacing.sm)
                    ) {
                        // Keying by id keeps each row tied to its conversation when the list
                        // reorders or shrinks. LazyColumn throws if two conversations share an id.
                        items(archived, key = { it.id }) { conversation ->
                            ArchivedConversationRow(
                                conversation = conversation,
                                onOpen = { component.openConversation(conversation.id) },
                                onUnarchive = {
                                    component.unarchive(conversation.id)
                                    toastScope.launch {
                                        // show is called inside launch, so the click handler
                                        // returns at once. The toast appears after unarchive has
                                        // been called, whether or not the component went on to
                                        // remove the row.
                                        toastHostState.show(ChatToastMessage(ChatToastVariant.Info, unarchivedConfirmationToastText()))
                                    }
                                }
                            )
                        }
                    }
                }
            }
            // Declared after the Column, so it draws on top of the list at the bottom center.
            ChatToastHost(
                state = toastHostState,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

@Composable
private fun ArchivedHeader(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = MidavelChat.spacing.lg,
                vertical = MidavelChat.spacing.md
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md)
    ) {
        ChatButton(
            onClick = onBack,
            variant = ChatButtonVariant.Secondary
        ) {
            Text(archivedChatsBackButtonLabel())
        }
        Text(
            text = archivedChatsHeaderTitle(),
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.titleMedium,
            modifier = Modifier.weight(1f)
        )
    }
    // The divider is emitted after the Row, so in the caller's Column it sits under the header
    // across the full width.
    HorizontalDivider(color = MidavelChat.colors.border)
}

@Composable
private fun EmptyArchived(modifier: Modifier = Modifier) {
    // The Box fills whatever size the caller's modifier gives it and centers the padded text
    // column inside.
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(horizontal = MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = emptyArchivedTitle(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.titleMedium
            )
            Text(
                text = emptyArchivedBody(),
                color = MidavelChat.colors.textMuted,
                style = MidavelChat.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Archived row: title (else peer, else id), optional last-message preview, unread badge.
 */
@Composable
internal fun ArchivedConversationRow(
    conversation: Conversation,
    onOpen: () -> Unit,
    onUnarchive: () -> Unit
) {
    // The whole row opens the conversation. Because clickable comes before padding, the padded
    // edges are tappable too. The semantics expose the row as a button with a fixed description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .semantics {
                contentDescription = archivedRowOpenContentDescription()
                role = Role.Button
            }
            .padding(
                horizontal = MidavelChat.spacing.lg,
                vertical = MidavelChat.spacing.md
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md)
    ) {
        Column(Modifier.weight(1f)) {
            // The fallback only skips nulls. With title null and peerUserId "u1", the row shows
            // "u1", but an empty-string title is shown as blank.
            Text(
                text = conversation.title ?: conversation.peerUserId ?: conversation.id,
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.bodyMedium,
                maxLines = 1
            )
            val preview = conversation.lastMessagePreview
            // Both the spacer and the preview are skipped when the preview is null or empty, so a
            // row without a preview keeps the title alone with no extra gap.
            if (!preview.isNullOrEmpty()) {
                Spacer(Modifier.height(MidavelChat.spacing.xs))
                Text(
                    text = preview,
                    color = MidavelChat.colors.textMuted,
                    style = MidavelChat.typography.bodySmall,
                    maxLines = 1
                )
            }
        }
        // The badge appears only for a positive count, so zero shows nothing.
        if (conversation.unreadCount > 0) {
            ChatCountBadge(
                count = conversation.unreadCount,
                variant = ChatBadgeVariant.Info
            )
        }
        // The button takes its own clicks, so tapping Unarchive does not also trigger the row's
        // onOpen.
        ChatButton(
            onClick = onUnarchive,
            variant = ChatButtonVariant.Secondary
        ) {
            Text(archivedRowUnarchiveButtonLabel())
        }
    }
}
