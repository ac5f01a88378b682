/*
 * Renders the settings legal section: a card with an encryption disclosure and three tappable
 * links, plus a toast host drawn over it. LegalSectionUi collects the component's state. For a
 * Ready state it gives ReadyContent a callback that opens the tapped URL in a coroutine and shows
 * an error toast when the opener returns false. ReadyContent stacks one E2eeBlock and three
 * LegalLinkBlock rows. The internal functions at the end supply the fixed English labels and the
 * accessibility text.
 */
package ai.midavel.chat.client.shared.ui.settings.legal

import ai.midavel.chat.client.shared.nav.settings.legal.LegalSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.legal.LegalUiState
import ai.midavel.chat.client.shared.platform.UrlOpener
import ai.midavel.chat.uikit.components.ChatCard
import ai.midavel.chat.uikit.components.ChatToastHost
import ai.midavel.chat.uikit.components.ChatToastHostState
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant
import ai.midavel.chat.uikit.components.rememberChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch

@Composable
fun LegalSectionUi(
    component: LegalSettingsComponent,
    urlOpener: UrlOpener,
    modifier: Modifier = Modifier,
) {
    // Recomposes whenever the component's state flow emits, so the card always reflects the latest
    // state.
    val state by component.state.collectAsState()
    // Both the toast state and the scope are remembered across recompositions. The scope is tied
    // to this composition, so pending open attempts are cancelled when the section leaves the
    // screen.
    val toastHostState = rememberChatToastHostState()
    val scope = rememberCoroutineScope()
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        ChatCard(modifier = Modifier.fillMaxWidth()) {
            // Binding the delegated state to a local lets the Ready branch smart-cast it.
            when (val current = state) {
                is LegalUiState.Ready -> ReadyContent(
                    state = current,
                    onTapUrl = { url ->
                        scope.launch {
                            // Runs inside launch, so opening the link and showing the toast happen
                            // in a coroutine rather than directly in the click handler.
                            val ok = urlOpener.openUrl(url)
                            // A false result is the only failure signal handled here; a successful
                            // open shows nothing.
                            if (!ok) {
                                toastHostState.show(
                                    ChatToastMessage(
                                        variant = ChatToastVariant.Error,
                                        text = legalUrlOpenFailedToastText(),
                                    ),
                                )
                            }
                        }
                    },
                )
            }
        }
        // Declared after the card inside the Box so it draws on top of it, pinned to the bottom
        // centre.
        ChatToastHost(
            state = toastHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun ReadyContent(
    state: LegalUiState.Ready,
    onTapUrl: (String) -> Unit,
) {
    Text(
        text = legalSectionTitle(),
        color = MidavelChat.colors.text,
        style = MidavelChat.typography.titleMedium,
    )
    Spacer(modifier = Modifier.height(MidavelChat.spacing.sm))
    // The disclosure text comes from state, while its heading is fixed.
    E2eeBlock(disclosure = state.e2eeDisclosure)
    Spacer(modifier = Modifier.height(MidavelChat.spacing.md))
    HorizontalDivider(color = MidavelChat.colors.border)
    Spacer(modifier = Modifier.height(MidavelChat.spacing.md))
    // Each link passes the same state URL as both its shown text and its tap target, so what the
    // user sees is what gets opened.
    LegalLinkBlock(
        heading = legalPrivacyPolicyHeading(),
        url = state.privacyPolicyUrl,
        onTap = { onTapUrl(state.privacyPolicyUrl) },
    )
    Spacer(modifier = Modifier.height(MidavelChat.spacing.md))
    LegalLinkBlock(
        heading = legalTermsOfServiceHeading(),
        url = state.termsOfServiceUrl,
        onTap = { onTapUrl(state.termsOfServiceUrl) },
    )
    Spacer(modifier = Modifier.height(MidavelChat.spacing.md))
    LegalLinkBlock(
        heading = legalOpenSourceLicencesHeading(),
        url = state.licencesUrl,
        onTap = { onTapUrl(state.licencesUrl) },
    )
}

@Composable
private fun E2eeBlock(disclosure: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = legalE2eeBlockHeading(),
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        Text(
            text = disclosure,
            color = MidavelChat.colors.textMuted,
            style = MidavelChat.typography.bodySmall,
        )
    }
}

/**
 * Only the URL line is tappable; the heading above it is plain text.
 */
@Composable
private fun LegalLinkBlock(
    heading: String,
    url: String,
    onTap: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = heading,
            color = MidavelChat.colors.text,
            style = MidavelChat.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(MidavelChat.spacing.xs))
        // Modifier order matters here. Because padding comes after clickable, the padded area is
        // part of the touch target.
        Text(
            text = url,
            color = MidavelChat.colors.primary,
            style = MidavelChat.typography.bodySmall,
            modifier = Modifier
                .clickable(onClick = onTap)
                .semantics {
                    // For the heading "Privacy Policy", screen readers announce "Open Privacy
                    // Policy" as a button instead of reading the raw URL.
                    contentDescription = legalLinkRowOpenContentDescription(heading)
                    role = Role.Button
                }
                .padding(vertical = MidavelChat.spacing.xs),
        )
    }
}

/**
 * These labels are kept as plain functions returning fixed English strings, so both the UI and any
 * other internal caller get identical text.
 */
internal fun legalSectionTitle(): String = "Legal"

internal fun legalE2eeBlockHeading(): String = "End-to-end encryption"

internal fun legalPrivacyPolicyHeading(): String = "Privacy Policy"

internal fun legalTermsOfServiceHeading(): String = "Terms of Service"

internal fun legalOpenSourceLicencesHeading(): String = "Open-source licences"

/**
 * Builds the link's spoken label by prefixing the heading, e.g. "Terms of Service" becomes "Open
 * Terms of Service".
 */
internal fun legalLinkRowOpenContentDescription(heading: String): String = "Open $heading"

/**
 * Shown as the error toast text whenever the opener reports it could not open a URL.
 */
internal fun legalUrlOpenFailedToastText(): String = "Couldn't open link"
