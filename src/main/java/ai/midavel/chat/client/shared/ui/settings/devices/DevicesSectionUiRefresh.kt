/*
 * Wraps the component's refresh call in a file-private suspending function.
 */
package ai.midavel.chat.client.shared.ui.settings.devices

import ai.midavel.chat.client.shared.nav.settings.devices.DevicesSettingsComponent

private suspend fun DevicesSettingsComponent.refresh() = refresh()
