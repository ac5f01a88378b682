/*
 * Hands the query to the thread component without suspending, unlike the draft helpers.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent

internal fun setSearchQuery(component: ChatThreadComponent, query: String) {
    component.setThreadSearchQuery(query)
}
