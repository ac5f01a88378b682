/*
 * Renders a settings card where the user picks the app's theme mode, driven by the component's
 * observed state. The composable collects that state, asks the component to refresh once on entry,
 * and branches on Loading, Error or Ready. In Ready, a radio group lists each ThemeMode entry and
 * reports taps back up. Picking a different mode launches setThemeMode in a coroutine, then reads
 * the component's current state and shows a toast only if that state is Ready with the picked
 * mode. All visible strings come from the small top-level functions at the end.
 */
package ai.midavel.chat.client.shared.ui.settings.appearance

import ai.midavel.chat.client.shared.nav.settings.appearance.AppearanceSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.appearance.AppearanceUiState
import ai.midavel.chat.client.shared.theme.ThemeMode
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatCard
import ai.midavel.chat.uikit.components.ChatToastHost
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant
import ai.midavel.chat.uikit.components.rememberChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

/**
 * Appearance settings section: a three-way **theme-mode** selector — System default / Light / Dark —
 * over an `androidx.compose.material3.RadioButton` group. Selecting a radio calls
 * [AppearanceSettingsComponent.setThemeMode].
 *
 * A `ChatCard` over the token system, a Loading/Error/Ready `when` on the component state, a Retry
 * surface on retryable failures, and a transient `ChatToastHost` (`ChatToastVariant.Info`) confirming
 * the change. Labels/copy live in plain top-level helpers usable without a composition.
 */
@Composable
fun AppearanceSectionUi(
    component: AppearanceSettingsComponent,
    modifier: Modifier = Modifier,
) {
    // Each new value emitted by component.state triggers recomposition, so the when below always
    // branches on the latest state.
    val state by component.state.collectAsState()
    val scope = rememberCoroutineScope()

    // Confirmation toast for a theme-mode change.
    val toastHostState = rememberChatToastHostState()
    // Shows the toast in its own launched job, separate from the coroutine that called
    // setThemeMode. Both scopes are cancelled when this composable leaves composition.
    val toastScope = rememberCoroutineScope()

    // The Unit key makes refresh run once when the section enters composition, not on every
    // recomposition. Leaving and re-entering the screen runs it again.
    LaunchedEffect(Unit) { component.refresh() }

    // The Box lets the toast host overlay the bottom of the card instead of taking a place in its
    // column.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        ChatCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = appearanceSectionTitle(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.titleMedium,
            )
            Spacer(Modifier.height(MidavelChat.spacing.sm))

            when (val s = state) {
                is AppearanceUiState.Loading -> {
                    Text(
                        text = appearanceLoadingLabel(),
                        color = MidavelChat.colors.textMuted,
                        style = MidavelChat.typography.bodyMedium,
                    )
                }

                is AppearanceUiState.Error -> {
                    Text(
                        text = s.message,
                        color = MidavelChat.colors.danger,
                        style = MidavelChat.typography.bodyMedium,
                    )
                    // A non-retryable error shows only its message, leaving the user no action in
                    // this section.
                    if (s.isRetryable) {
                        Spacer(Modifier.height(MidavelChat.spacing.sm))
                        // Retry calls the same refresh used on entry, so the state can pass
                        // through Loading again before it lands on Ready or Error.
                        ChatButton(
                            onClick = { scope.launch { component.refresh() } },
                            variant = ChatButtonVariant.Secondary,
                        ) { Text(appearanceRetryButtonLabel()) }
                    }
                }

                is AppearanceUiState.Ready -> {
                    ThemeRadioGroup(
                        selected = s.themeMode,
                        onPick = { mode ->
                            if (mode != s.themeMode) {
                                // Selecting a different mode applies it and, once the state reflects
                                // the new mode, confirms via a transient toast.
                                scope.launch {
                                    component.setThemeMode(mode)
                                    // This reads the state synchronously, right after setThemeMode
                                    // returns. If the state is then Error, Loading, or Ready with
                                    // a different mode (for example still Light after picking
                                    // Dark), no toast is shown.
                                    val after = component.state.value
                                    if (after is AppearanceUiState.Ready && after.themeMode == mode) {
                                        toastScope.launch {
                                            toastHostState.show(
                                                ChatToastMessage(ChatToastVariant.Info, themeUpdatedToastText()),
                                            )
                                        }
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }

        ChatToastHost(state = toastHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/** The three-entry radio list over the token system; selection is driven by the live [selected] mode. */
@Composable
private fun ThemeRadioGroup(selected: ThemeMode, onPick: (ThemeMode) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // Rows appear in enum declaration order, and the spacer goes only between rows. Three
        // entries therefore give three rows and two spacers.
        ThemeMode.entries.forEachIndexed { index, mode ->
            if (index > 0) Spacer(Modifier.height(MidavelChat.spacing.xs))
            // Exactly one row is marked selected, namely the entry equal to the current mode.
            ThemeRadioRow(mode = mode, selected = mode == selected, onPick = onPick)
        }
    }
}

/**
 * Both the row click and the radio click call onPick with the same mode. Tapping the already
 * selected row still calls onPick, and the caller's inequality check turns that into a no-op.
 */
@Composable
private fun ThemeRadioRow(mode: ThemeMode, selected: Boolean, onPick: (ThemeMode) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            // Make the whole row tappable, not just the radio dot.
            .clickable { onPick(mode) }
            .padding(vertical = MidavelChat.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
    ) {
        RadioButton(selected = selected, onClick = { onPick(mode) })
        // A weight of 1f gives the label and caption all width left after the radio, so long
        // captions wrap instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(
                text = mode.label(),
                color = MidavelChat.colors.text,
                style = MidavelChat.typography.bodyMedium,
            )
            // Caption describing what the mode means.
            Spacer(Modifier.height(MidavelChat.spacing.xs))
            Text(
                text = mode.description(),
                color = MidavelChat.colors.textMuted,
                style = MidavelChat.typography.bodySmall,
            )
        }
    }
}

// ---- Plain helpers for labels and copy, usable without a composition. ----

internal fun ThemeMode.label(): String = when (this) {
    // This when has no else branch, so a new ThemeMode entry will not compile until it gets a
    // label here and a caption below.
    ThemeMode.System -> "System default"
    ThemeMode.Light -> "Light"
    ThemeMode.Dark -> "Dark"
}

internal fun ThemeMode.description(): String = when (this) {
    ThemeMode.System -> "Follow this device's light/dark setting"
    ThemeMode.Light -> "Always use the light palette"
    ThemeMode.Dark -> "Always use the dark palette"
}

/**
 * This text appears only after the state has been confirmed to hold the newly picked mode.
 */
internal fun themeUpdatedToastText(): String = "Theme updated"

internal fun appearanceSectionTitle(): String = "Appearance"

internal fun appearanceLoadingLabel(): String = "Loading appearance settings…"

internal fun appearanceRetryButtonLabel(): String = "Retry"
