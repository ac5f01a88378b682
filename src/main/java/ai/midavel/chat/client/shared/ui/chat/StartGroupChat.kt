/*
 * Starts a group chat by handing the member user ids, unchanged, to
 * ChatListComponent.startGroupWith.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatListComponent

internal suspend fun startGroupChat(component: ChatListComponent, memberUserIds: List<String>) {
    component.startGroupWith(memberUserIds)
}
