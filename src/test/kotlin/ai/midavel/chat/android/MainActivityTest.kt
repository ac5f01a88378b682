/*
 * Exercises MainActivity's onboarding and app shell. The tests cover the theme choice at
 * bootstrap, phone sign-in with a wrong and then the right one-time code, recreating the activity
 * during onboarding, relaunching with a saved session, and switching tabs. Codes are read from the
 * gateway by phone number in international form, while the field takes the local form. Two helpers
 * drive the phone and code steps, and they expect the phone screen to be on show when called.
 */
package ai.midavel.chat.android

import ai.midavel.chat.client.shared.theme.ThemeMode
import ai.midavel.chat.client.shared.theme.ThemePreferences
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.waitFor
import ai.midavel.chat.testing.waitForText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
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

    @Test
    fun bootstrapChoiceIsAppliedAndLeadsToSignIn() {
        // No session is stored, so the app opens on the bootstrap screen.
        ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText("Dark").performClick()
        ui.onNodeWithText("Continue").performClick()
        ui.waitForText("What's your phone number?")
        // The choice must be saved in ThemePreferences, not just shown on screen.
        assertEquals(ThemeMode.Dark, GlobalContext.get().get<ThemePreferences>().themeMode.value)
    }

    @Test
    fun signInWithTheCodeTheServerSent() {
        ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText("Continue").performClick()
        ui.waitForText("Send code")
        ui.onNode(hasSetTextAction()).performTextInput("0712000001")
        ui.onNodeWithText("Send code").performClick()
        ui.waitForText("Enter the code")
        // The gateway records codes by the international form of the number typed locally just
        // above.
        val code = AppUnderTest.gateway.lastOtpFor("+255712000001")!!
        val otpCell = ui.onAllNodes(hasSetTextAction()).onFirst()
        // The wrong code is chosen so it always differs from the real one: 111111 when the real
        // code is 000000, and 000000 otherwise.
        otpCell.performTextInput(if (code == "000000") "111111" else "000000")
        ui.onNodeWithText("Verify").performClick()
        ui.waitForText("That didn't work. Check what you entered and try again.")
        // Replacing the text, not appending to it, puts exactly the real code in the first field.
        otpCell.performTextReplacement(code)
        ui.onNodeWithText("Verify").performClick()
        // Skip appears at the device-registration step that follows a verified code.
        ui.waitForText("Skip")
        ui.onNodeWithText("Skip").performClick()
        // The Settings tab exists only in the app shell, so finding it shows sign-in finished.
        ui.waitFor(hasContentDescription("Settings"))
    }

    @Test
    fun goingBackToDeviceRegistrationAfterTheActivityWasRecreatedAsksForThePhoneAgain() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText("Continue").performClick()
        enterPhoneAndCode("0712000011", "+255712000011")
        ui.waitForText("Skip")
        // The recreated onboarding no longer holds the account and ticket in memory.
        scenario.recreate()
        ui.waitForText("Skip")
        // After recreation, back from device registration must lead to the phone step, which
        // enterPhoneAndCode then completes again.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        enterPhoneAndCode("0712000011", "+255712000011")
        ui.waitForText("Skip")
    }

    @Test
    fun theCodeStepAfterTheActivityWasRecreatedAsksForThePhoneAgain() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText("Continue").performClick()
        // Stops at the code step, so recreation below hits it mid-challenge.
        enterPhone("0712000012")
        // The recreated onboarding no longer holds the phone and challenge id in memory.
        scenario.recreate()
        // After recreation the phone is entered again, and the flow then reaches device
        // registration.
        enterPhoneAndCode("0712000012", "+255712000012")
        ui.waitForText("Skip")
    }

    private fun enterPhone(number: String) {
        ui.waitForText("Send code")
        ui.onNode(hasSetTextAction()).performTextInput(number)
        ui.onNodeWithText("Send code").performClick()
        ui.waitForText("Enter the code")
    }

    private fun enterPhoneAndCode(number: String, phone: String) {
        enterPhone(number)
        // Reads the latest code only after Send code, so it belongs to this request.
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(AppUnderTest.gateway.lastOtpFor(phone)!!)
        ui.onNodeWithText("Verify").performClick()
    }

    @Test
    fun relaunchWithASavedSessionOpensTheAppShell() {
        ui.launchSignedIn("+255712000002")
        // A saved session skips bootstrap, so its Continue button never shows.
        ui.onNodeWithText("Continue").assertDoesNotExist()
    }

    @Test
    fun switchTabs() {
        ui.launchSignedIn("+255712000003")
        ui.onNodeWithContentDescription("Updates").performClick()
        // The Status text shows the Updates tab has opened; Sign out does the same for Settings.
        ui.waitForText("Status")
        ui.onNodeWithContentDescription("Settings").performClick()
        ui.waitForText("Sign out")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
