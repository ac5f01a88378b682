/*
 * Passes the user ID unchanged to the component's unblock call, suspending until it completes.
 */
package ai.midavel.chat.client.shared.ui.settings.privacy

import ai.midavel.chat.client.shared.nav.settings.privacy.PrivacySettingsComponent

private suspend fun unblockUser(component: PrivacySettingsComponent, userId: String) {
    component.unblock(userId)
}
