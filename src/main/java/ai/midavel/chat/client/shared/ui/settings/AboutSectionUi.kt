/*
 * Shows the About card, built only from the component's state: a title, one line joining the app
 * version and environment label, and the privacy note in muted small text. The card recomposes
 * whenever the component publishes new state, and the text helpers below are plain functions with
 * no Compose dependency.
 */
package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.about.AboutSettingsComponent
import ai.midavel.chat.uikit.components.ChatCard
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

/** About card: app version, environment and the privacy note, as the component states them. */
@Composable
fun AboutSectionUi(
    component: AboutSettingsComponent,
    modifier: Modifier = Modifier,
) {
    // collectAsState() with no initial value only accepts a StateFlow, so the card always starts
    // from the flow's current value instead of an empty placeholder.
    val state by component.state.collectAsState()

    ChatCard(modifier = modifier.fillMaxWidth()) {
        Text(
            text = aboutSectionTitle(),
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.titleMedium,
        )
        Spacer(Modifier.height(MidavelChat.spacing.sm))
        // The two values are joined with a spaced middle dot, so "2.3" and "Staging" give "Version
        // 2.3 · Staging"; neither value is trimmed or checked.
        Text(
            text = aboutVersionLine(state.appVersion, state.environmentLabel),
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.bodyMedium,
        )
        Spacer(Modifier.height(MidavelChat.spacing.xs))
        Text(
            text = state.privacyNote,
            color = MidavelChat.colors.textMuted,
            style = MidavelChat.typography.bodySmall,
        )
    }
}

/**
 * Returns a fixed English literal; every label in this file is built this way.
 */
internal fun aboutSectionTitle(): String = "About"

/** For example, "Version 0.1.0 · Production". */
internal fun aboutVersionLine(appVersion: String, environmentLabel: String): String =
    "Version $appVersion · $environmentLabel"
