/*
 * Asks the privacy settings component to refresh, suspending until that call completes.
 */
package ai.midavel.chat.client.shared.ui.settings.privacy

import ai.midavel.chat.client.shared.nav.settings.privacy.PrivacySettingsComponent

private suspend fun refreshPrivacySettings(component: PrivacySettingsComponent) {
    component.refresh()
}
