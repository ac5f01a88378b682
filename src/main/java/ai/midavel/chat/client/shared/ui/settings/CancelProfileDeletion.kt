/*
 * Suspends until the component's deletion cancellation returns; any exception it throws reaches
 * the caller unchanged.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.profile.ProfileSettingsComponent

/** Invokes [ProfileSettingsComponent.cancelDeletion]. */
internal suspend fun cancelProfileDeletion(component: ProfileSettingsComponent) {
    component.cancelDeletion()
}
