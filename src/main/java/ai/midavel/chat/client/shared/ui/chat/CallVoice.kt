/*
 * Forwards a voice call request to the thread component without suspending.
 */
package ai.midavel.chat.client.shared.ui.chat

import ai.midavel.chat.client.shared.nav.chat.ChatThreadComponent

internal fun callVoice(component: ChatThreadComponent) {
    component.onCallVoice()
}
