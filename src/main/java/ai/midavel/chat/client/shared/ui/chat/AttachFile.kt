/*
 * Suspends while the thread component attempts an attachment of the given kind.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.AttachmentKind
import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent

internal suspend fun attachFile(component: ChatThreadComponent, kind: AttachmentKind) {
    component.attemptAttachment(kind)
}
