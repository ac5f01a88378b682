/*
 * Exposes onboarding navigation as a StateFlow of a Decompose child stack whose entries are Step
 * values, each wrapping the sub-component that one screen binds to; five step types are defined.
 */
package ai.midavel.chat.client.shared.nav

import com.arkivanov.decompose.router.stack.ChildStack
import kotlinx.coroutines.flow.StateFlow

/**
 * Root onboarding stack. Each child [Step] wraps the component that its screen binds to.
 */
interface OnboardingComponent {

    val childStack: StateFlow<ChildStack<*, Step>>

    sealed interface Step {
        // Typed as Any, so callers must match on the Step subtype to get a typed component.
        val component: Any

        data class PhoneEntry(override val component: PhoneEntryComponent) : Step
        data class OtpEntry(override val component: OtpEntryComponent) : Step
        data class SetPin(override val component: SetPinComponent) : Step
        data class DeviceRegister(override val component: DeviceRegisterComponent) : Step
        data class Done(override val component: DoneComponent) : Step
    }
}
