/*
 * Exposes the current PIN as a state flow and accepts submitted PINs.
 */
package ai.midavel.chat.client.shared.nav

import kotlinx.coroutines.flow.StateFlow

interface SetPinComponent {
    val state: StateFlow<String>
    fun submit(pin: String)
}
