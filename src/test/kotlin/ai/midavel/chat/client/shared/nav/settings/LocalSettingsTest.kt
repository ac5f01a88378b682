/*
 * Drives the signed-in app through its Settings tab and checks each local settings job twice: once
 * on the screen and once in the state behind it. Each test gets a fresh dependency graph and
 * launches the app itself. Stored values are read straight from the SecureStore in the Koin graph.
 * Opened links are checked through the intents the shadowed application recorded. The theme is
 * checked by reading the background colour back out of the settings column's modifiers, which
 * works only while inspector info is switched on.
 */
package ai.midavel.chat.client.shared.nav.settings

import ai.midavel.chat.client.shared.chat.clipboardText
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.chat.Peer
import ai.midavel.chat.client.shared.chat.eventually
import ai.midavel.chat.client.shared.config.AppConfig
import ai.midavel.chat.client.shared.nav.settings.help.HelpSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.help.environmentLabelFor
import ai.midavel.chat.client.shared.nav.settings.legal.LegalSettingsComponent
import ai.midavel.chat.client.shared.nav.settings.notifications.NotificationsSettingsComponent
import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.client.shared.theme.ThemeMode
import ai.midavel.chat.client.shared.theme.ThemePreferences
import ai.midavel.chat.client.shared.ui.settings.help.diagnosticInfoText
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.waitForText
import ai.midavel.chat.uikit.theme.ChatColors
import android.app.Application
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

/**
 * The local settings jobs (appearance, notifications, storage, help, legal, about) through the
 * Settings tab of the running app.
 */
@RunWith(AndroidJUnit4::class)
class LocalSettingsTest {
    /**
     * An empty compose rule starts no activity, so each test launches the app itself through
     * launchSignedIn.
     */
    private val ui = createEmptyComposeRule()

    /**
     * The freshGraph rule is the outer rule, so its setup runs before the compose rule starts and
     * its teardown runs after the compose rule finishes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    /**
     * These are getters, so each read asks GlobalContext at call time and sees the graph built for
     * the current test.
     */
    private val koin get() = GlobalContext.get()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Reads the stored value synchronously. The reset check treats null as a key with nothing
     * stored.
     */
    private fun stored(key: String): String? = runBlocking { koin.get<SecureStore>().get(key) }

    /** Waits until the app asked Android to view [url]. */
    private fun opened(url: String) = ui.eventually {
        // nextStartedActivity removes the oldest recorded start, so each poll consumes one intent.
        // A non-matching one is dropped, and the next poll looks at the one after it.
        val started = shadowOf(app).nextStartedActivity
        started?.action == Intent.ACTION_VIEW && started.dataString == url
    }

    /**
     * The colour the settings column paints behind its cards, as its Modifier.background holds it
     * (readable once the inspector info is on).
     */
    private fun settingsBackground(): Color =
        ui.onAllNodes(hasScrollAction()).fetchSemanticsNodes()
            .flatMap { it.layoutInfo.getModifierInfo() }
            .mapNotNull { it.modifier as? InspectableValue }
            .first { it.nameFallback == "background" }.valueOverride as Color

    @Test
    fun themeChoiceRepaintsTheRunningApp() {
        // Must be on before the composition is built. Without it the background modifier carries
        // no name or value, and settingsBackground finds nothing.
        isDebugInspectorInfoEnabled = true
        try {
            ui.launchSignedIn("+25571250001")
            ui.openSettings()
            // Before any choice is made, the column paints the light palette.
            assertEquals(ChatColors.light.background, settingsBackground())
            ui.onNodeWithText("Dark").tap()
            ui.waitForText("Theme updated")
            // Polled rather than asserted at once, because the repaint may trail the confirmation
            // text.
            ui.eventually { settingsBackground() == ChatColors.dark.background }
            // The mode is stored under its enum name, for example "Dark".
            assertEquals(ThemeMode.Dark.name, stored(ThemePreferences.KEY_THEME_MODE))
            // System follows the device, which is light here.
            ui.onNodeWithText("System default").tap()
            ui.eventually { settingsBackground() == ChatColors.light.background }
        } finally {
            // Switched back off in finally, because the flag is global and would otherwise carry
            // into later tests in the same process.
            isDebugInspectorInfoEnabled = false
        }
    }

    @Test
    fun notificationTogglesPersistAndResetRestoresTheDefaults() {
        ui.launchSignedIn("+25571250002")
        ui.openSettings()
        // Labels and keys pair up by index: the first label's switch writes the first key, and so
        // on.
        val labels = listOf("Notifications", "Message previews", "In-app sound", "Vibration")
        val keys = with(NotificationsSettingsComponent) {
            listOf(KEY_MASTER_ENABLED, KEY_PREVIEWS_ENABLED, KEY_IN_APP_SOUND_ENABLED, KEY_VIBRATION_ENABLED)
        }
        // All four switches start on, so one tap each turns them all off.
        labels.forEach { ui.switchBeside(it).tap() }
        // Booleans are stored as text, so off reads back as the string "false".
        ui.eventually { keys.all { stored(it) == "false" } }
        // A fresh settings tab reads them back from storage.
        ui.openChats()
        ui.openSettings()
        ui.waitForText("Vibration")
        labels.forEach { ui.switchBeside(it).assertIsOff() }

        ui.onNodeWithText("Reset to defaults").tap()
        ui.waitForText("Notification preferences reset")
        // Reset removes the keys rather than writing "true", so every read now returns null.
        assertTrue(keys.all { stored(it) == null })
        labels.forEach { ui.switchBeside(it).assertIsOn() }
    }

    @Test
    fun clearChatDataEmptiesTheChatList() {
        val me = ui.launchSignedIn("+25571250003")
        val ann = Peer("+25571250004")
        ann.send(me, "Soon gone")
        ui.waitForText("Soon gone")
        ui.openSettings()
        ui.onNodeWithText("Clear chat data").tap()
        // The dialog's confirm button carries the same label as the card's.
        ui.onAllNodesWithText("Clear chat data").onLast().performClick()
        ui.waitForText("Chat data cleared")
        // Checks the store itself, so the test proves the rows were removed and not merely hidden
        // from the list.
        ui.eventually { koin.get<ConversationStore>().conversations().value.isEmpty() }
        ui.onNodeWithText("OK").tap()
        // The card's description shows again once the OK tap has closed the result dialog.
        ui.waitForText("Removes every chat and draft stored on this device.")
        ui.openChats()
        // The peer's user ID is the chat row's title, so its absence means the row is gone.
        ui.onNodeWithText(ann.userId).assertDoesNotExist()
        ui.onNodeWithText("Soon gone").assertDoesNotExist()
    }

    @Test
    fun helpAndLegalOpenTheirLinksAndCopyAndAboutShowsTheVersion() {
        ui.launchSignedIn("+25571250005")
        ui.openSettings()
        // Derived from the configured environment, so the expected diagnostic and version strings
        // follow whichever environment the graph was built with.
        val environment = environmentLabelFor(koin.get<AppConfig>().environment)

        ui.onNodeWithContentDescription("Copy support email").tap()
        ui.eventually { clipboardText() == HelpSettingsComponent.SUPPORT_EMAIL }
        ui.onNodeWithContentDescription("Open status page").tap()
        opened(HelpSettingsComponent.STATUS_PAGE_URL)
        // Profile's copy buttons come first; the diagnostics one is Help's, further down.
        ui.onAllNodesWithText("Copy").onLast().tap()
        // diagnosticInfoText is the formatter the screen uses, so the clipboard must match its
        // output for this version and environment label.
        ui.eventually { clipboardText() == diagnosticInfoText(HelpSettingsComponent.APP_VERSION, environment) }
        ui.waitForText("Diagnostic info copied")

        // Brings the legal section into view before its buttons are looked up.
        ui.onNodeWithText("End-to-end encryption").performScrollTo()
        with(LegalSettingsComponent) {
            mapOf(
                "Privacy Policy" to PRIVACY_POLICY_URL,
                "Terms of Service" to TERMS_OF_SERVICE_URL,
                "Open-source licences" to LICENCES_URL,
            )
        }.forEach { (heading, url) ->
            ui.onNodeWithContentDescription("Open $heading").tap()
            // Each link is checked before the next tap, because opened consumes the recorded
            // intents in order.
            opened(url)
        }

        // performScrollTo fails when no node has this exact text, so the scroll also asserts that
        // the line shows both the version and the environment.
        ui.onNodeWithText("Version ${HelpSettingsComponent.APP_VERSION} · $environment").performScrollTo()
    }

    companion object {
        /**
         * Runs once before the class's tests, reading AppUnderTest.gateway only for the side
         * effect of accessing it early.
         */
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
