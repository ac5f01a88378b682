/*
 * Passes the name on as given, with no trimming or validation, and suspends until the component's
 * setter returns.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.profile.ProfileSettingsComponent

/** Commits [name] via [ProfileSettingsComponent.setDisplayName]. */
internal suspend fun setProfileDisplayName(component: ProfileSettingsComponent, name: String) {
    component.setDisplayName(name)
}
