/*
 * Draws a small icon button that sets the thread's search query to an empty string when tapped;
 * its label and glyph come from shared text helpers.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.uikit.components.ChatIconButton
import ai.midavel.chat.uikit.components.ChatIconButtonSize

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun clearSearchButton(component: ChatThreadComponent) {
    // The click handler needs no coroutine because setThreadSearchQuery is not a suspend call.
    ChatIconButton(
        onClick = { component.setThreadSearchQuery("") },
        contentDescription = chatThreadSearchClearContentDescription(),
        size = ChatIconButtonSize.Sm,
    ) {
        // The same clear glyph the thread's search field shows.
        Text(chatThreadSearchClearGlyph())
    }
}
