package ai.midavel.chat.client.shared.ui.settings

import ai.midavel.chat.client.shared.nav.settings.SettingsTabComponent
import ai.midavel.chat.client.shared.platform.UrlOpener
import ai.midavel.chat.client.shared.ui.settings.appearance.AppearanceSectionUi
import ai.midavel.chat.client.shared.ui.settings.devices.DevicesSectionUi
import ai.midavel.chat.client.shared.ui.settings.help.HelpSectionUi
import ai.midavel.chat.client.shared.ui.settings.legal.LegalSectionUi
import ai.midavel.chat.client.shared.ui.settings.privacy.PrivacySectionUi
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Settings tab: one scrollable column with a card per [SettingsTabComponent] child, in the order
 * the component's KDoc lists them. Help and Legal open their links through [urlOpener].
 */
@Composable
fun SettingsTabScreen(
    component: SettingsTabComponent,
    urlOpener: UrlOpener,
    modifier: Modifier = Modifier,
) {
    // Every section is composed at once, so each one's refresh runs when the tab opens rather than
    // when it is scrolled into view.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MidavelChat.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(MidavelChat.spacing.md),
        verticalArrangement = Arrangement.spacedBy(MidavelChat.spacing.md),
    ) {
        ProfileSectionUi(component = component.profile)
        AppearanceSectionUi(component = component.appearance)
        NotificationsSectionUi(component = component.notifications)
        StorageSectionUi(component = component.storage)
        PrivacySectionUi(component = component.privacy)
        DevicesSectionUi(component = component.devices)
        HelpSectionUi(component = component.help, urlOpener = urlOpener)
        LegalSectionUi(component = component.legal, urlOpener = urlOpener)
        AboutSectionUi(component = component.about)
    }
}
