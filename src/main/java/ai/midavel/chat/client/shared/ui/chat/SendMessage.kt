/*
 * Suspends while the thread component sends the given text as a message.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent

internal suspend fun sendMessage(component: ChatThreadComponent, toSend: String) {
    component.send(toSend)
}
