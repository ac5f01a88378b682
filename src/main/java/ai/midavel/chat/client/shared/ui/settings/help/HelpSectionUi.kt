/*
 * Renders the settings help and support card from the component's state flow, and turns taps into
 * clipboard writes, URL opens and toast messages. HelpSectionUi collects the state and, for
 * HelpUiState.Ready, hands it to ReadyContent together with three callbacks. ReadyContent stacks
 * the FAQ, contact and diagnostics blocks with dividers between them. Every callback shows its
 * toast through one host state and one coroutine scope created at the top level. Most visible text
 * and accessibility labels come from small top-level functions, so wording can be changed in one
 * place.
 */
package ai.midavel.chat.client.shared.ui.settings.help

import ai.midavel.chat.client.shared.nav.settings.help.HelpFaqEntry
import ai.midavel.chat.client.shared.nav.settings.help.HelpSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.help.HelpUiState
import ai.midavel.chat.client.shared.platform.UrlOpener
import ai.midavel.chat.uikit.components.ChatButton
import ai.midavel.chat.uikit.components.ChatButtonVariant
import ai.midavel.chat.uikit.components.ChatCard
import ai.midavel.chat.uikit.components.ChatToastHost
import ai.midavel.chat.uikit.components.ChatToastMessage
import ai.midavel.chat.uikit.components.ChatToastVariant
import ai.midavel.chat.uikit.components.rememberChatToastHostState
import ai.midavel.chat.uikit.theme.MidavelChat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.launch

fun supportEmailCopiedToastText(): String = "Email copied"

fun statusUrlOpenFailedToastText(): String = "Couldn't open link"

fun diagnosticInfoCopiedToastText(): String = "Diagnostic info copied"

/**
 * Builds the one string that DiagnosticsBlock both displays and copies, so what the user sees is
 * exactly what lands on the clipboard.
 */
fun diagnosticInfoText(
    appVersion: String,
    environmentLabel: String,
): String = "Midavel Chat $appVersion · $environmentLabel"

fun helpContactBlockHeading(): String = "Contact us"

fun supportEmailRowVisibleLabel(supportEmail: String): String = "Email: $supportEmail"

/**
 * Set as the email row's content description, so accessibility services announce the copy action
 * rather than only the address text.
 */
fun supportEmailRowCopyContentDescription(): String = "Copy support email"

fun statusPageRowVisibleLabel(statusPageUrl: String): String = "Status: $statusPageUrl"

/**
 * Plays the same role for the status row as the email row's description does, naming the open
 * action.
 */
fun statusPageRowOpenContentDescription(): String = "Open status page"

/**
 * Help & support card: FAQ, support email (copy), status URL (open), diagnostics (copy).
 */
@Composable
fun HelpSectionUi(
    component: HelpSettingsComponent,
    urlOpener: UrlOpener,
    modifier: Modifier = Modifier,
) {
    // The state delegate recomposes this function whenever component.state emits, so the when
    // below always sees the latest value.
    val state by component.state.collectAsState()
    // The toast state and scope survive recomposition; leaving composition cancels the scope,
    // which also cancels any toast coroutine still running.
    val toastHostState = rememberChatToastHostState()
    val toastScope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        ChatCard(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Binding the state to s allows the smart cast to Ready; the card gets content only in
            // that case.
            when (val s = state) {
                is HelpUiState.Ready ->
                    ReadyContent(
                        state = s,
                        onDiagnosticInfoCopied =
                            remember(toastScope, toastHostState) {
                                {
                                    // The remember keys keep this lambda stable across
                                    // recompositions, so ReadyContent receives the same reference
                                    // until the scope or host state changes.
                                    toastScope.launch {
                                        toastHostState.show(
                                            ChatToastMessage(
                                                ChatToastVariant.Info,
                                                diagnosticInfoCopiedToastText(),
                                            ),
                                        )
                                    }
                                }
                            },
                        onCopySupportEmail =
                            remember(clipboardManager, toastScope, toastHostState) {
                                { email ->
                                    clipboardManager.setText(AnnotatedString(email))
                                    // The clipboard write above runs synchronously on the tap;
                                    // only the toast is deferred to the coroutine.
                                    toastScope.launch {
                                        toastHostState.show(
                                            ChatToastMessage(
                                                ChatToastVariant.Info,
                                                supportEmailCopiedToastText(),
                                            ),
                                        )
                                    }
                                }
                            },
                        onOpenStatusUrl =
                            remember(toastScope, urlOpener, toastHostState) {
                                { url ->
                                    toastScope.launch {
                                        // openUrl is called inside the coroutine and its Boolean
                                        // result is checked; a successful open shows no toast, and
                                        // only false shows the error toast.
                                        val ok = urlOpener.openUrl(url)
                                        if (!ok) {
                                            toastHostState.show(
                                                ChatToastMessage(
                                                    ChatToastVariant.Error,
                                                    statusUrlOpenFailedToastText(),
                                                ),
                                            )
                                        }
                                    }
                                }
                            },
                    )
            }
        }

        // Declared after the card inside the same Box, so it draws on top of the card, pinned to
        // the Box's bottom centre.
        ChatToastHost(
            state = toastHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/**
 * Emits its children straight into ChatCard's content, in order: title, FAQ, contact, diagnostics.
 */
@Composable
private fun ReadyContent(
    state: HelpUiState.Ready,
    onDiagnosticInfoCopied: () -> Unit,
    onCopySupportEmail: (String) -> Unit,
    onOpenStatusUrl: (String) -> Unit,
) {
    Text(
        text = helpSectionTitle(),
        style = MidavelChat.typography.titleMedium,
        color = MidavelChat.colors.text,
    )

    Spacer(Modifier.height(MidavelChat.spacing.sm))

    // An empty FAQ list renders nothing here, but the spacers and divider that follow still
    // appear.
    FaqBlock(entries = state.faq)

    Spacer(Modifier.height(MidavelChat.spacing.md))
    HorizontalDivider(color = MidavelChat.colors.border)
    Spacer(Modifier.height(MidavelChat.spacing.md))

    // The string callbacks are wrapped in no-argument lambdas that read the current state. That
    // way the row copies or opens the same value it displays.
    ContactBlock(
        supportEmail = state.supportEmail,
        statusPageUrl = state.statusPageUrl,
        onCopyEmail = { onCopySupportEmail(state.supportEmail) },
        onOpenStatusUrl = { onOpenStatusUrl(state.statusPageUrl) },
    )

    Spacer(Modifier.height(MidavelChat.spacing.md))
    HorizontalDivider(color = MidavelChat.colors.border)
    Spacer(Modifier.height(MidavelChat.spacing.md))

    DiagnosticsBlock(
        appVersion = state.appVersion,
        environmentLabel = state.environmentLabel,
        onDiagnosticInfoCopied = onDiagnosticInfoCopied,
    )
}

@Composable
private fun FaqBlock(entries: List<HelpFaqEntry>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // A gap goes only before the second and later entries. With three entries that gives two
        // md gaps, and none above the first.
        entries.forEachIndexed { index, entry ->
            if (index > 0) {
                Spacer(Modifier.height(MidavelChat.spacing.md))
            }
            Text(
                text = entry.question,
                style = MidavelChat.typography.bodyMedium,
                color = MidavelChat.colors.text,
            )
            Spacer(Modifier.height(MidavelChat.spacing.xs))
            Text(
                text = entry.answer,
                style = MidavelChat.typography.bodySmall,
                color = MidavelChat.colors.textMuted,
            )
        }
    }
}

@Composable
private fun ContactBlock(
    supportEmail: String,
    statusPageUrl: String,
    onCopyEmail: () -> Unit,
    onOpenStatusUrl: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = helpContactBlockHeading(),
            style = MidavelChat.typography.bodyMedium,
            color = MidavelChat.colors.text,
        )
        Spacer(Modifier.height(MidavelChat.spacing.xs))
        // The clickable comes before the padding, so the padding sits inside the clickable bounds
        // and the vertical padding counts as part of the tap target.
        Text(
            text = supportEmailRowVisibleLabel(supportEmail),
            style = MidavelChat.typography.bodySmall,
            color = MidavelChat.colors.primary,
            modifier =
                Modifier
                    .clickable(onClick = onCopyEmail)
                    .semantics {
                        contentDescription = supportEmailRowCopyContentDescription()
                        // Button role together with the description lets assistive tools present
                        // this text row as an actionable control.
                        role = Role.Button
                    }.padding(vertical = MidavelChat.spacing.xs),
        )
        Spacer(Modifier.height(MidavelChat.spacing.xs))
        Text(
            text = statusPageRowVisibleLabel(statusPageUrl),
            style = MidavelChat.typography.bodySmall,
            color = MidavelChat.colors.primary,
            modifier =
                Modifier
                    .clickable(onClick = onOpenStatusUrl)
                    .semantics {
                        // Same pattern as the email row: the visible label shows the URL while the
                        // description names the action.
                        contentDescription = statusPageRowOpenContentDescription()
                        role = Role.Button
                    }.padding(vertical = MidavelChat.spacing.xs),
        )
    }
}

@Composable
private fun DiagnosticsBlock(
    appVersion: String,
    environmentLabel: String,
    onDiagnosticInfoCopied: () -> Unit,
) {
    // For example, appVersion "1.2.0" and environmentLabel "Staging" give "Midavel Chat 1.2.0 ·
    // Staging". The same string is shown and copied.
    val diagnosticInfo = diagnosticInfoText(appVersion = appVersion, environmentLabel = environmentLabel)
    // Read again here, because DiagnosticsBlock writes to the clipboard itself instead of going
    // through a parent callback.
    val clipboardManager = LocalClipboardManager.current
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = helpDiagnosticsBlockPromptLabel(),
            style = MidavelChat.typography.bodyMedium,
            color = MidavelChat.colors.text,
        )
        Spacer(Modifier.height(MidavelChat.spacing.xs))
        Text(
            text = diagnosticInfo,
            style = MidavelChat.typography.bodySmall,
            color = MidavelChat.colors.textMuted,
        )
        Spacer(Modifier.height(MidavelChat.spacing.sm))
        // The remember is keyed on diagnosticInfo, so a new version or environment label builds a
        // new lambda that copies the new string. Without that key, the button would keep copying
        // the old text. The clipboard is written first, and then the parent is notified so it can
        // show the toast.
        ChatButton(
            onClick =
                remember(clipboardManager, diagnosticInfo, onDiagnosticInfoCopied) {
                    {
                        clipboardManager.setText(AnnotatedString(diagnosticInfo))
                        onDiagnosticInfoCopied()
                    }
                },
            variant = ChatButtonVariant.Secondary,
        ) {
            // The button label is inline, unlike the other texts, which come from the functions in
            // this file.
            Text("Copy")
        }
    }
}

/**
 * Used as the card's heading in ReadyContent.
 */
fun helpSectionTitle(): String = "Help & support"

/**
 * Shown above the diagnostic line, prompting users to paste it into support mail.
 */
fun helpDiagnosticsBlockPromptLabel(): String = "Include in any support email"
