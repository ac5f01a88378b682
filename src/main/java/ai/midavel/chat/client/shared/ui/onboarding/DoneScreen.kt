/*
 * Shows a full-screen, centered welcome heading and "setting up" subtitle, then, after a fixed
 * delay, tells the done component it has been acknowledged. The timer and the callback run in a
 * coroutine tied to the component and are separate from the layout. Both texts come from small
 * internal functions rather than inline literals.
 */
package ai.midavel.chat.client.shared.ui.onboarding

import ai.midavel.chat.client.shared.nav.DoneComponent
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay

/** How long the "Welcome" placeholder is shown before advancing. */
private const val WELCOME_DELAY_MS = 1_500L

/**
 * The onboarding done placeholder: a centered "Welcome to Midavel Chat" /
 * "Setting things up..." for ~1.5s, then calls [DoneComponent.acknowledge].
 */
@Composable
public fun DoneScreen(
    component: DoneComponent,
    modifier: Modifier = Modifier,
) {
    // Keyed on the component, so recomposition alone does not restart the 1.5 s timer; only a
    // different component instance does. If the screen leaves composition before the delay ends,
    // the coroutine is cancelled and acknowledge is never called.
    LaunchedEffect(component) {
        delay(WELCOME_DELAY_MS)
        // Runs at most once per effect launch, 1_500 ms after the screen first composes with this
        // component.
        component.acknowledge()
    }
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MidavelChat.colors.background,
    ) {
        // Fills the surface and centers both texts on both axes; the horizontal padding keeps
        // wrapped lines away from the screen edges.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = MidavelChat.spacing.lg),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = doneScreenWelcomeHeading(),
                style = MidavelChat.typography.displayLarge,
                color = MidavelChat.colors.text,
                textAlign = TextAlign.Center,
            )
            // The small top padding separates the subtitle from the heading above it.
            Text(
                text = doneScreenSettingUpSubtitle(),
                modifier = Modifier.padding(top = MidavelChat.spacing.sm),
                style = MidavelChat.typography.bodyLarge,
                color = MidavelChat.colors.textSecondary,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Heading shown on the done placeholder. */
internal fun doneScreenWelcomeHeading(): String = "Welcome to Midavel Chat"

/** Subtitle shown on the done placeholder. */
internal fun doneScreenSettingUpSubtitle(): String = "Setting things up..."
