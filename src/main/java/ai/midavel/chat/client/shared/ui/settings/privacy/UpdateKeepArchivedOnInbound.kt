/*
 * Forwards the keep-archived-on-inbound flag unchanged to the component, suspending until the
 * setter completes.
 */
package ai.midavel.chat.client.shared.ui.settings.privacy

import ai.midavel.chat.client.shared.nav.settings.privacy.PrivacySettingsComponent

private suspend fun updateKeepArchivedOnInbound(component: PrivacySettingsComponent, enabled: Boolean) {
    component.setKeepArchivedOnInbound(enabled)
}
