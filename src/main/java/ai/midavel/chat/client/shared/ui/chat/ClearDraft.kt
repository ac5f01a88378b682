/*
 * Clears the thread's draft by having the component save an empty string.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent

internal suspend fun clearDraft(component: ChatThreadComponent) {
    component.saveDraft("")
}
