/*
 * Renders one onboarding step at a time. It observes the component's child stack and picks the
 * screen composable that matches the type of the active child, passing that child's own component
 * through.
 */
package ai.midavel.chat.client.shared.ui.onboarding

import ai.midavel.chat.client.shared.nav.OnboardingComponent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

/**
 * Hosts the onboarding steps — phone -> OTP -> device register -> PIN -> Done — showing
 * the screen for the active child of the component's stack.
 */
@Composable
public fun OnboardingHost(
    component: OnboardingComponent,
    modifier: Modifier = Modifier,
) {
    // Collecting the stack as Compose state makes the host recompose whenever navigation pushes,
    // pops or replaces a child, which swaps the visible screen.
    val stack by component.childStack.collectAsState()
    // Only the top child of the stack is shown; earlier steps that stay in the stack are not
    // composed.
    val active = stack.active.instance
    Box(modifier = modifier.fillMaxSize()) {
        // A step type not listed here gets no screen inside the Box.
        when (active) {
            is OnboardingComponent.Step.PhoneEntry -> PhoneEntryScreen(active.component)
            is OnboardingComponent.Step.OtpEntry -> OtpEntryScreen(active.component)
            is OnboardingComponent.Step.DeviceRegister -> DeviceRegisterScreen(active.component)
            is OnboardingComponent.Step.SetPin -> SetPinScreen(active.component)
            is OnboardingComponent.Step.Done -> DoneScreen(active.component)
        }
    }
}
