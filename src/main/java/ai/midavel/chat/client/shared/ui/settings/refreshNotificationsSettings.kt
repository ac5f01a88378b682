/*
 * Forwards a notifications-settings refresh to the given component; being suspend, it must be
 * called from a coroutine.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.notifications.NotificationsSettingsComponent

internal suspend fun refreshNotificationsSettings(component: NotificationsSettingsComponent) {
    component.refresh()
}
