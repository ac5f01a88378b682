/*
 * Runs the Settings tab's profile, account deletion, device linking and revoke flows in the
 * signed-in app. Each result is checked on screen and through the gateway's identity API with a
 * separate IdentityClient. Other devices are extra sign-ins on the gateway. For link codes,
 * devicesOf builds their Devices section directly over its own SessionStore and in-memory
 * key-value store, apart from the app's. Each test uses its own phone number.
 */
package ai.midavel.chat.client.shared.nav.settings

import ai.midavel.chat.client.shared.chat.clipboardText
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.client.shared.nav.settings.devices.DevicesSettingsComponentImpl
import ai.midavel.chat.client.shared.nav.settings.devices.DevicesUiState
import ai.midavel.chat.client.shared.nav.settings.devices.EnterLinkCodeError
import ai.midavel.chat.client.shared.nav.settings.profile.ProfileSettingsComponent
import ai.midavel.chat.client.shared.storage.SecureStore
import ai.midavel.chat.sdk.identity.IdentityClient
import ai.midavel.chat.sdk.session.SecureKeyValueStore
import ai.midavel.chat.sdk.session.SessionStore
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.SignedInDevice
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.signIn
import ai.midavel.chat.testing.textsOnScreen
import ai.midavel.chat.testing.waitForText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

/**
 * The account and device jobs of the Settings tab, through the running app (the app shell builds
 * SettingsTabComponentImpl) against the stand-in gateway. Sign-out is covered by
 * PushPresenceTypingTest, which also checks that the old session token stops working.
 */
@RunWith(AndroidJUnit4::class)
class AccountAndDevicesTest {
    private val ui = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    /**
     * Read from AppUnderTest on each use.
     */
    private val gateway get() = AppUnderTest.gateway

    @Test
    fun profileShowsMyIdsCopiesTheDeviceIdAndSavesTheDisplayName() {
        val me = ui.launchSignedIn("+25571240001")
        ui.onNodeWithContentDescription("Settings").performClick()
        ui.waitForText(me.session.userId)
        ui.waitForText(me.session.deviceId)

        // The first Copy button is the device id's, as the snackbar text and the clipboard both
        // confirm.
        ui.onAllNodesWithText("Copy").onFirst().performClick()
        ui.waitForText("Device ID copied")
        assertEquals(me.session.deviceId, clipboardText())

        // The first text field on the profile screen takes the display name.
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Asha")
        ui.onNodeWithText("Save").performClick()
        ui.waitForText("Display name saved")
        // Reads the saved name straight from the app's SecureStore under the profile key.
        fun stored() = runBlocking { GlobalContext.get().get<SecureStore>().get(ProfileSettingsComponent.KEY_DISPLAY_NAME) }
        assertEquals("Asha", stored())
        // Signing out wipes the name, so the next account to sign in here doesn't show it.
        ui.onNodeWithText("Sign out").performClick()
        // The second "Sign out" is the dialog's confirm button, so onLast picks it over the
        // settings row.
        ui.onAllNodesWithText("Sign out").onLast().performClick()
        ui.waitForText("What's your phone number?")
        assertNull(stored())
    }

    @Test
    fun accountDeletionIsRequestedAndCancelled() {
        val me = ui.launchSignedIn("+25571240002")
        val identity = IdentityClient(me.http(gateway))
        // The server's deletion request time, which is null while no deletion is pending.
        fun requestedAt() = runBlocking { identity.getProfile(me.session.userId).deletionRequestedAtMs }
        ui.onNodeWithContentDescription("Settings").performClick()

        ui.onNodeWithText("Delete account").performClick()
        // onLast picks the confirm button in the dialog over the row that opened it.
        ui.onAllNodesWithText("Delete account").onLast().performClick()
        ui.waitForText("Account deletion requested")
        assertNotNull(requestedAt())

        ui.onNodeWithText("Cancel deletion").performClick()
        // The "Delete account" label returning shows the request was withdrawn, and the server
        // check follows.
        ui.waitForText("Delete account")
        assertNull(requestedAt())
    }

    @Test
    fun linkCodeShownOnThisDeviceAndEnteredOnAnotherShowsTheNewDevice() {
        val phone = "+25571240003"
        val me = ui.launchSignedIn(phone)
        ui.onNodeWithContentDescription("Settings").performClick()
        ui.onNodeWithText("Link a new device").performScrollTo().performClick()
        // Waits until some on-screen text matches the link code pattern, then takes the first
        // match.
        ui.waitUntil(10_000) { ui.textsOnScreen().any(LINK_CODE::matches) }
        val code = ui.textsOnScreen().first(LINK_CODE::matches)

        // Another user's device is refused the code.
        val stranger = devicesOf(runBlocking { gateway.signIn("+25571240005") })
        runBlocking { stranger.completeLink(code) }
        // A refused completion leaves the component in EnteringLinkCode with the owner-mismatch
        // error; the cast fails the test for any other state.
        assertEquals(EnterLinkCodeError.DeviceOwnerMismatch, (stranger.state.value as DevicesUiState.EnteringLinkCode).error)

        // The new device signs in with the same phone (so as the same user) and enters the code
        // in its own Devices section; the code then is used up.
        val other = runBlocking { gateway.signIn(phone) }
        val otherDevices = devicesOf(other)
        runBlocking { otherDevices.completeLink(code) }
        // A successful link moves the component to Ready, listing both the app's device and the
        // new one in any order.
        val listedThere = (otherDevices.state.value as DevicesUiState.Ready).devices.map { it.deviceId }
        assertEquals(setOf(me.session.deviceId, other.session.deviceId), listedThere.toSet())
        // Entering the same code a second time is refused as expired.
        runBlocking { otherDevices.completeLink(code) }
        assertEquals(EnterLinkCodeError.LinkCodeExpired, (otherDevices.state.value as DevicesUiState.EnteringLinkCode).error)

        // The app's own screen reports the link and lists the new device as well.
        ui.waitForText("Device linked")
        ui.waitForText(other.session.deviceId)
    }

    @Test
    fun revokeRemovesTheDeviceHereAndOnTheServer() {
        val phone = "+25571240004"
        val me = ui.launchSignedIn(phone)
        // A second sign-in with the same phone adds another device to the same user.
        val other = runBlocking { gateway.signIn(phone) }
        ui.onNodeWithContentDescription("Settings").performClick()
        ui.waitForText(other.session.deviceId)

        // Scrolls to the row first, since it may be off screen; the next line confirms the dialog.
        ui.onNodeWithText("Revoke").performScrollTo().performClick()
        ui.onAllNodesWithText("Revoke").onLast().performClick()
        // Waits until the revoked id leaves the screen, then asks the server which devices remain.
        ui.waitUntil(10_000) { other.session.deviceId !in ui.textsOnScreen() }
        val listed = runBlocking { IdentityClient(me.http(gateway)).listDevicesFor(me.session.userId) }
        assertEquals(listOf(me.session.deviceId), listed.map { it.deviceId })
    }

    /** The Devices section of another device, as its own app would build it. */
    private fun devicesOf(device: SignedInDevice) = DevicesSettingsComponentImpl(
        DefaultComponentContext(LifecycleRegistry()),
        runBlocking { SessionStore(InMemoryKeyValues()).apply { persist(device.session) } },
        IdentityClient(device.http(gateway)),
        scope = CoroutineScope(Dispatchers.Default),
        logger = GlobalContext.get().get<SanitisingLogger>(),
    )

    /** Another device's own key-value store, apart from the app's. */
    private class InMemoryKeyValues : SecureKeyValueStore {
        // Holds values only for the life of this object, which devicesOf creates once per call.
        private val values = HashMap<String, String>()
        override suspend fun get(key: String) = values[key]
        override suspend fun put(key: String, value: String) { values[key] = value }
        override suspend fun remove(key: String) { values.remove(key) }
    }

    companion object {
        /** A link code as the dialog shows it: base32 in groups of four. */
        private val LINK_CODE = Regex("[A-Z2-7]{4}(-[A-Z2-7]{1,4})+")

        /**
         * Reads the gateway once before the first test, as the other app tests do.
         */
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
