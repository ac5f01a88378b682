/*
 * Suspends while the thread component records a voice note.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent

internal suspend fun recordVoiceNote(component: ChatThreadComponent) {
    component.recordVoiceNote()
}
