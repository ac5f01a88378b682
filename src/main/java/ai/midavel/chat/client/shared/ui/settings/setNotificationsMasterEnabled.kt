/*
 * Passes the wanted master notifications flag to the notifications component as given, without
 * comparing it to the current value.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.notifications.NotificationsSettingsComponent

internal suspend fun setNotificationsMasterEnabled(
    component: NotificationsSettingsComponent,
    next: Boolean,
) {
    component.setMasterEnabled(next)
}
