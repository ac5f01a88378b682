package ai.midavel.chat.client.shared.nav

import com.arkivanov.decompose.router.stack.ChildStack
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns the top-level navigation stack.
 */
interface RootComponent {
    /**
     * The star projection hides the configuration type, so callers can only read Child instances.
     */
    val childStack: StateFlow<ChildStack<*, Child>>

    /**
     * The component is exposed as Any, so callers must match the subtype to get the typed
     * component.
     */
    sealed interface Child {
        val component: Any

        data class Bootstrap(override val component: BootstrapComponent) : Child
        data class Onboarding(override val component: OnboardingComponent) : Child
        data class AppShell(override val component: AppShellComponent) : Child
    }

    /**
     * Routes an inbound deep link to the in-stack component that owns it.
     *
     * Returns `true` when the link was handled here, `false` otherwise.
     */
    fun handleDeepLink(uri: String): Boolean
}
