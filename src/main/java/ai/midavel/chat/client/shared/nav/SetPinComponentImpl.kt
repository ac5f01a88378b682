/*
 * Holds the last submitted PIN in a state flow that starts empty, and runs a no-argument callback
 * on each submit.
 */
package ai.midavel.chat.client.shared.nav

import com.arkivanov.decompose.ComponentContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SetPinComponentImpl(
    componentContext: ComponentContext,
    private val onSubmit: () -> Unit,
) : SetPinComponent, ComponentContext by componentContext {

    private val pinState = MutableStateFlow("")
    override val state: StateFlow<String> = pinState.asStateFlow()

    /**
     * The PIN is stored first, so the callback can read the new value from state.
     */
    override fun submit(pin: String) {
        pinState.value = pin
        onSubmit()
    }
}
