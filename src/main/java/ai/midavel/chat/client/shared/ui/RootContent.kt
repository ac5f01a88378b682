/*
 * Renders the root navigation stack's active child as one of three top-level flows: bootstrap,
 * onboarding or the app shell. It reads the stack as Compose state and fills the whole available
 * area, pinning content to the top start corner. The URL opener is passed only to the app shell.
 */
package ai.midavel.chat.client.shared.ui

import ai.midavel.chat.client.shared.nav.RootComponent
import ai.midavel.chat.client.shared.platform.UrlOpener
import ai.midavel.chat.client.shared.ui.appshell.AppShellHost
import ai.midavel.chat.client.shared.ui.bootstrap.BootstrapScreen
import ai.midavel.chat.client.shared.ui.onboarding.OnboardingHost
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Single composable that subscribes to the [RootComponent]'s child stack and dispatches
 * to the right top-level flow, rendered into the full available size.
 */
@Composable
fun RootContent(
    component: RootComponent,
    urlOpener: UrlOpener,
    modifier: Modifier = Modifier,
) {
    // Reading the collected stack through the delegate means every new stack value recomposes this
    // function and swaps the flow on screen.
    val stack by component.childStack.collectAsState()
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Only the active entry is drawn, so entries further back in the stack are not composed
        // here.
        when (val instance = stack.active.instance) {
            is RootComponent.Child.Bootstrap -> BootstrapScreen(instance.component)
            is RootComponent.Child.Onboarding -> OnboardingHost(instance.component)
            is RootComponent.Child.AppShell -> AppShellHost(instance.component, urlOpener)
        }
    }
}
