/*
 * Forwards the send-read-receipts flag unchanged to the component, suspending until the setter
 * completes.
 */
package ai.midavel.chat.client.shared.ui.settings.privacy

import ai.midavel.chat.client.shared.nav.settings.privacy.PrivacySettingsComponent

private suspend fun updateSendReadReceipts(component: PrivacySettingsComponent, enabled: Boolean) {
    component.setSendReadReceipts(enabled)
}
