/*
 * Suspends until the component's signOut returns; failures are not caught here and reach the
 * caller.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.profile.ProfileSettingsComponent

/** Invokes [ProfileSettingsComponent.signOut]. */
internal suspend fun signOutProfile(component: ProfileSettingsComponent) {
    component.signOut()
}
