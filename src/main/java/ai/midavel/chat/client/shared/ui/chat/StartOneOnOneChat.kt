/*
 * Starts a one-on-one chat by passing the peer user id straight to
 * ChatListComponent.startOneOnOneWith.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatListComponent

internal suspend fun startOneOnOneChat(component: ChatListComponent, peerUserId: String) {
    component.startOneOnOneWith(peerUserId)
}
