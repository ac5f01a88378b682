/*
 * Shows the chat tab by observing the navigation component's child stack and drawing the screen
 * for whichever child is active: the chat list, a thread, or archived chats. Only the active
 * instance is rendered, inside a full-size box anchored at the top start.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatTabComponent
import ai.midavel.chat.client.shared.platform.UrlOpener

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun ChatTabHost(
    component: ChatTabComponent,
    urlOpener: UrlOpener,
    modifier: Modifier = Modifier,
) {
    // Collecting the stack as state recomposes this host whenever the stack changes, so the shown
    // screen follows navigation.
    val stack by component.childStack.collectAsState()
    val active = stack.active.instance
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (active) {
            is ChatTabComponent.Child.List -> ChatListScreen(active.component)
            is ChatTabComponent.Child.Thread -> {
                // The session's device id tells my bubbles from the others'.
                val selfDeviceId by active.component.selfDeviceId.collectAsState()
                ChatThreadScreen(active.component, urlOpener, selfDeviceId = selfDeviceId)
            }
            is ChatTabComponent.Child.Archived -> ArchivedChatsScreen(active.component)
        }
    }
}
