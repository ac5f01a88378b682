/*
 * Adapts a Compose text state to the component's link-completion call by passing along its current
 * string value.
 */
package ai.midavel.chat.client.shared.ui.settings.devices

import ai.midavel.chat.client.shared.nav.settings.devices.DevicesSettingsComponent
import androidx.compose.runtime.MutableState

private suspend fun DevicesSettingsComponent.completeLink(linkCode: MutableState<String>) =
    completeLink(linkCode.value)
