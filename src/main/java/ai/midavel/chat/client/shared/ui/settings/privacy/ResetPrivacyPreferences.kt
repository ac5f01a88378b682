/*
 * Delegates a reset of all preferences to the privacy settings component, suspending until it
 * completes.
 */
package ai.midavel.chat.client.shared.ui.settings.privacy

import ai.midavel.chat.client.shared.nav.settings.privacy.PrivacySettingsComponent

private suspend fun resetPrivacyPreferences(component: PrivacySettingsComponent) {
    component.resetAllPreferences()
}
