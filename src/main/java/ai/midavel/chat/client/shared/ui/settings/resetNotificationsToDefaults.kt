/*
 * Asks the notifications component to reset its preferences to defaults; callers need a coroutine
 * to call it.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.notifications.NotificationsSettingsComponent

internal suspend fun resetNotificationsToDefaults(component: NotificationsSettingsComponent) {
    component.resetToDefaults()
}
