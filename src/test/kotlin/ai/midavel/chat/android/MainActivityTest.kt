package ai.midavel.chat.android

import ai.midavel.chat.client.shared.crypto.PersistedDeviceStore
import ai.midavel.chat.client.shared.nav.BootstrapComponentImpl
import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.client.shared.theme.ThemeMode
import ai.midavel.chat.client.shared.theme.ThemePreferences
import ai.midavel.chat.sdk.session.SessionStore
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.signIn
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    private val ui = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    private fun waitFor(matcher: SemanticsMatcher) = ui.waitUntil(10_000) {
        ui.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForText(text: String) = waitFor(hasText(text))

    /** Launches the app on a device that signed in earlier and left the bootstrap screen. */
    private fun launchSignedIn(phone: String) {
        val koin = GlobalContext.get()
        runBlocking {
            val signedIn = AppUnderTest.gateway.signIn(phone)
            koin.get<SecureStore>().put(BootstrapComponentImpl.KEY_LANGUAGE, "en")
            koin.get<PersistedDeviceStore>().save(signedIn.session.deviceId, signedIn.device.signingKeyBytes())
            koin.get<SessionStore>().persist(signedIn.session)
        }
        ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasContentDescription("Settings"))
    }

    @Test
    fun bootstrapChoiceIsAppliedAndLeadsToSignIn() {
        ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText("Dark").performClick()
        ui.onNodeWithText("Continue").performClick()
        waitForText("What's your phone number?")
        assertEquals(ThemeMode.Dark, GlobalContext.get().get<ThemePreferences>().themeMode.value)
    }

    @Test
    fun signInWithTheCodeTheServerSent() {
        ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText("Continue").performClick()
        waitForText("Send code")
        ui.onNode(hasSetTextAction()).performTextInput("0712000001")
        ui.onNodeWithText("Send code").performClick()
        waitForText("Enter the code")
        val code = AppUnderTest.gateway.lastOtpFor("+255712000001")!!
        val otpCell = ui.onAllNodes(hasSetTextAction()).onFirst()
        otpCell.performTextInput(if (code == "000000") "111111" else "000000")
        ui.onNodeWithText("Verify").performClick()
        waitForText("That didn't work. Check what you entered and try again.")
        otpCell.performTextReplacement(code)
        ui.onNodeWithText("Verify").performClick()
        waitForText("Skip")
        ui.onNodeWithText("Skip").performClick()
        waitFor(hasContentDescription("Settings"))
    }

    @Test
    fun relaunchWithASavedSessionOpensTheAppShell() {
        launchSignedIn("+255712000002")
        ui.onNodeWithText("Continue").assertDoesNotExist()
    }

    @Test
    fun switchTabs() {
        launchSignedIn("+255712000003")
        ui.onNodeWithContentDescription("Updates").performClick()
        waitForText("Status")
        ui.onNodeWithContentDescription("Settings").performClick()
        waitForText("Sign out")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
