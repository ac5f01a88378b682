/*
 * Suspends until the component's deletion request completes; an exception from it propagates to
 * the caller as is.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.profile.ProfileSettingsComponent

/** Invokes [ProfileSettingsComponent.requestDeletion]. */
internal suspend fun requestProfileDeletion(component: ProfileSettingsComponent) {
    component.requestDeletion()
}
