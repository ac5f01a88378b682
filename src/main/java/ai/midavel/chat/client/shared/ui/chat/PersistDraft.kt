/*
 * Suspends while the component saves the given text as the thread's draft.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent

internal suspend fun persistDraft(component: ChatThreadComponent, next: String) {
    component.saveDraft(next)
}
