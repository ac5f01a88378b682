/*
 * Suspends while the component refreshes the status inbox, doing nothing else.
 */
package ai.midavel.chat.client.shared.ui.updates

import ai.midavel.chat.client.shared.nav.updates.status.StatusComponent

internal suspend fun refreshStatusInbox(component: StatusComponent) {
    component.refreshInbox()
}
