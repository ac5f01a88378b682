/*
 * Declares what the settings tab exposes: one child component per settings screen, each held as a
 * read-only property so a host can route to or render any screen directly.
 * SettingsTabComponentImpl creates all nine when it is constructed, so reading a property only
 * returns an existing child.
 */
package ai.midavel.chat.client.shared.nav.settings

import ai.midavel.chat.client.shared.nav.settings.about.AboutSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.appearance.AppearanceSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.devices.DevicesSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.help.HelpSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.legal.LegalSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.notifications.NotificationsSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.privacy.PrivacySettingsComponent
import ai.midavel.chat.client.shared.nav.settings.profile.ProfileSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.storage.StorageSettingsComponent

/**
 * Settings-tab root with nine sub-children:
 *
 * Profile · Appearance · Notifications · Storage · Privacy ·
 * Devices · Help · Legal · About
 */
interface SettingsTabComponent {
    /**
     * Of the nine children, only this one receives the onSignedOut callback in
     * SettingsTabComponentImpl.
     */
    val profile: ProfileSettingsComponent
    val devices: DevicesSettingsComponent
    val privacy: PrivacySettingsComponent
    val storage: StorageSettingsComponent
    val notifications: NotificationsSettingsComponent
    val appearance: AppearanceSettingsComponent
    val help: HelpSettingsComponent
    val legal: LegalSettingsComponent
    val about: AboutSettingsComponent
}
