/*
 * Publishes the current content text to all contacts and then clears the publishing flag.
 */
package ai.midavel.chat.client.shared.ui.updates

import ai.midavel.chat.client.shared.nav.updates.status.AudiencePolicy
import ai.midavel.chat.client.shared.nav.updates.status.StatusComponent
import androidx.compose.runtime.MutableState

internal suspend fun publishStatus(
    component: StatusComponent,
    content: MutableState<String>,
    publishing: MutableState<Boolean>,
) {
    try {
        component.publish(content.value, AudiencePolicy.AllContacts)
    } finally {
        publishing.value = false
    }
}
