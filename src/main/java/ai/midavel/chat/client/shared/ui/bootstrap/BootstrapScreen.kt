/*
 * Renders a first-run setup screen where the user picks a language code and a theme name from
 * option lists held by the component, then confirms. The screen keeps no state of its own: it
 * reads the selections from the component's observed values, and each chip tap calls the
 * component's setter. So a chip's highlight changes only when the component publishes a new value.
 * Both rows map each raw option string to a display label and compare it with the current
 * selection. Small top-level functions return the fixed label strings.
 */
package ai.midavel.chat.client.shared.ui.bootstrap

import ai.midavel.chat.client.shared.nav.BootstrapComponent
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonSize
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatChip
import ai.midavel.chat.uikit.components.ChatChipVariant
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

/**
 * The first screen a user sees. Picks language + theme, then confirms the choice
 * through the [BootstrapComponent].
 */
@Composable
public fun BootstrapScreen(
    component: BootstrapComponent,
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to the component's StateFlow, so a new selection recomposes the
    // screen, and that is how the chip highlights follow setLanguage and setTheme.
    val language by component.selectedLanguage.collectAsState()
    val theme by component.selectedTheme.collectAsState()

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MidavelChat.colors.background,
    ) {
        // SpaceBetween with two children pins the choices group to the top and the continue button
        // to the bottom of the padded area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(MidavelChat.spacing.xl),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // spacedBy puts an lg gap between every child, so the explicit Spacers below add to
            // that gap rather than replace it.
            Column(verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.lg)) {
                Spacer(Modifier.height(MidavelChat.spacing.xl4))
                Text(
                    text = bootstrapBrandHeading(),
                    style = MidavelChat.typography.displayLarge,
                    color = MidavelChat.colors.text,
                )
                Text(
                    text = bootstrapTagline(),
                    style = MidavelChat.typography.bodyLarge,
                    color = MidavelChat.colors.textSecondary,
                )

                Spacer(Modifier.height(MidavelChat.spacing.xl2))
                Text(
                    text = bootstrapLanguageSectionTitle(),
                    style = MidavelChat.typography.titleSmall,
                    color = MidavelChat.colors.text,
                )
                // The method reference means the component receives the raw option code, never the
                // display name shown on the chip.
                LanguageRow(
                    options = component.languageOptions,
                    selected = language,
                    onSelect = component::setLanguage,
                )

                Spacer(Modifier.height(MidavelChat.spacing.lg))
                Text(
                    text = bootstrapThemeSectionTitle(),
                    style = MidavelChat.typography.titleSmall,
                    color = MidavelChat.colors.text,
                )
                ThemeRow(
                    options = component.themeOptions,
                    selected = theme,
                    onSelect = component::setTheme,
                )
            }

            // confirm takes no argument because the component already holds the values chosen
            // through the earlier setter calls.
            ChatButton(
                onClick = component::confirm,
                variant = ChatButtonVariant.Primary,
                size = ChatButtonSize.Lg,
                fullWidth = true,
            ) {
                Text(bootstrapContinueButtonLabel())
            }
        }
    }
}

/**
 * Draws one chip per option in a single row; only a chip whose code equals selected gets the
 * Selected variant, and if selected matches no option, no chip is highlighted.
 */
@Composable
private fun LanguageRow(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm)) {
        options.forEach { code ->
            ChatChip(
                label = languageDisplayName(code),
                onClick = { onSelect(code) },
                variant = if (code == selected) ChatChipVariant.Selected else ChatChipVariant.Default,
            )
        }
    }
}

/**
 * Works like LanguageRow but labels chips through themeDisplayName, so an option "dark" shows as
 * "Dark" while onSelect still receives "dark" and the comparison uses the raw name.
 */
@Composable
private fun ThemeRow(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(MidavelChat.spacing.sm)) {
        options.forEach { name ->
            ChatChip(
                label = themeDisplayName(name),
                onClick = { onSelect(name) },
                variant = if (name == selected) ChatChipVariant.Selected else ChatChipVariant.Default,
            )
        }
    }
}

/** Display name for a [BootstrapComponent.languageOptions] entry. */
public fun languageDisplayName(code: String): String = when (code) {
    "en" -> "English"
    "sw" -> "Kiswahili"
    else -> code
}

/** Capitalizes a theme name for display. */
public fun themeDisplayName(name: String): String =
    name.replaceFirstChar { it.uppercase() }

/**
 * These label functions return fixed strings, so the heading, tagline, titles and button text stay
 * the same whichever language chip is selected.
 */
public fun bootstrapBrandHeading(): String = "Acme Talk"

public fun bootstrapTagline(): String = "Tanzania's secure messenger and commerce hub"

public fun bootstrapLanguageSectionTitle(): String = "Language"

public fun bootstrapThemeSectionTitle(): String = "Theme"

public fun bootstrapContinueButtonLabel(): String = "Continue"
