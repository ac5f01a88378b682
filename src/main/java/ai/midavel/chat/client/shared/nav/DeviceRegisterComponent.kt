package ai.midavel.chat.client.shared.nav

import kotlinx.coroutines.flow.StateFlow

/**
 * Decompose component for the device-register onboarding step; exposes the
 * step's screen state.
 */
interface DeviceRegisterComponent {
    /**
     * As a StateFlow, this always holds a current value that can be read without collecting.
     */
    val state: StateFlow<OnboardingStepUiState>

    fun start()
}
