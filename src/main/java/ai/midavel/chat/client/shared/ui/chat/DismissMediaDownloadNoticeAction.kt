/*
 * Wraps a chat thread component as a no-argument callback that dismisses its media download
 * notice.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent

private class DismissMediaDownloadNoticeAction(
    private val component: ChatThreadComponent,
) : () -> Unit {
    override fun invoke() {
        component.dismissMediaDownloadNotice()
    }
}
