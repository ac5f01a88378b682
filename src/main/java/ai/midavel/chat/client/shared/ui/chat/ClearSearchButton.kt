package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent
import ai.midavel.chat.uikit.components.ChatIconButton
import ai.midavel.chat.uikit.components.ChatIconButtonSize
import ai.midavel.chat.uikit.components.ChatIconKey
import ai.midavel.chat.uikit.components.ChatIconView

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Clears by calling setThreadSearchQuery with an empty query, the same path setSearchQuery uses.
 */
@Composable
internal fun clearSearchButton(component: ChatThreadComponent) {
    ChatIconButton(
        onClick = { component.setThreadSearchQuery("") },
        contentDescription = chatThreadSearchClearContentDescription(),
        size = ChatIconButtonSize.Sm,
    ) {
        // The icon is fixed at 14.dp inside the Sm-sized button.
        ChatIconView(key = ChatIconKey.Search, modifier = Modifier.size(14.dp))
    }
}
