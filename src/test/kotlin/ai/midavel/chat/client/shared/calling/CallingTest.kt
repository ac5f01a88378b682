/*
 * Drives the app's call screens under Robolectric, with a second CallManager signed in on the test
 * gateway as the other party. Each test signs the app in, then either rings it from the peer
 * through ring or starts the call from a chat. It then taps controls by their content description
 * and waits for the text each call state shows. RECORD_AUDIO is granted or denied on the shadow
 * application before the call. Two tests answer the system's permission request themselves by
 * calling onRequestPermissionsResult on the resumed activity.
 */
package ai.midavel.chat.client.shared.calling

import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.client.shared.config.AppEnvironment
import ai.midavel.chat.client.shared.crypto.SessionDeviceProvider
import ai.midavel.chat.client.shared.crypto.restoreMlsDeviceRefFromPersistedBytes
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import ai.midavel.chat.sdk.calling.CallingClient
import ai.midavel.chat.sdk.crypto.InMemoryGroupStateStore
import ai.midavel.chat.sdk.crypto.MlsDeviceRef
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.SignedInDevice
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.signIn
import ai.midavel.chat.testing.waitForText
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.koin.core.context.GlobalContext
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** The app is the callee; the caller is a second device built from the same classes. */
@RunWith(AndroidJUnit4::class)
class CallingTest {
    /**
     * An empty compose rule starts no activity of its own; the tests get their screen through
     * launchSignedIn.
     */
    private val ui = createEmptyComposeRule()

    /**
     * freshGraph is the outer rule, so its setup runs before the compose rule's and its teardown
     * runs after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    /**
     * Builds the peer's CallManager from the same classes the app uses, wired to the peer's own
     * HTTP client and its own in-memory group state. The permission manager asks nothing, so this
     * side needs no activity. The SupervisorJob keeps one failed child from cancelling the others,
     * and Dispatchers.Default keeps the work off the main looper.
     */
    private fun callerFor(peer: SignedInDevice) = CallManager(
        callingClient = CallingClient(peer.http(AppUnderTest.gateway)),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        logger = SanitisingLogger.default(AppEnvironment.Dev),
        permissionManager = NoopCallPermissionManager,
        groupStateStore = InMemoryGroupStateStore(),
        sessionDeviceProvider = object : SessionDeviceProvider {
            // Rebuilds the peer's MLS device from its user id and signing key bytes on every call
            // instead of keeping one instance.
            override suspend fun current(): MlsDeviceRef =
                restoreMlsDeviceRefFromPersistedBytes(peer.session.userId, peer.device.signingKeyBytes())

            // Nothing to drop, because current() caches no device.
            override suspend fun invalidate() = Unit
        },
    )

    private fun tap(label: String) = ui.onNodeWithContentDescription(label).performClick()

    /**
     * Signs in a second device as callerPhone, starts a voice call to the callee's one device and
     * returns once the app shows "Incoming call", handing back the caller so the test can drive
     * the other end.
     */
    private fun ring(callee: SignedInDevice, callerPhone: String): CallManager {
        val peer = runBlocking { AppUnderTest.gateway.signIn(callerPhone) }
        val caller = callerFor(peer)
        // Both user ids are sorted before joining, so either side derives the same id; for
        // example, users "u-b" and "u-a" give "conv-u-a:u-b".
        val conversationId = "conv-" + listOf(callee.session.userId, peer.session.userId).sorted().joinToString(":")
        // The call id is a fresh random UUID, so calls in different tests never share one.
        caller.initiateCall(UUID.randomUUID().toString(), conversationId, CallKind.VOICE, listOf(callee.session.deviceId))
        ui.waitForText("Incoming call")
        return caller
    }

    /**
     * Signs [phone] in without RECORD_AUDIO, accepts a call from [callerPhone], and returns the
     * activity once it has asked the system for the permission.
     */
    private fun acceptWhileThePermissionIsAsked(phone: String, callerPhone: String): Activity {
        val me = ui.launchSignedIn(phone)
        // The permission is denied after sign-in and before the ring, so it is already missing
        // when Accept is tapped.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .denyPermissions(Manifest.permission.RECORD_AUDIO)
        ring(me, callerPhone)
        tap("Accept")
        // single() fails the test if no activity is resumed, or if more than one is.
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // Returns only once the app has asked the system for a permission, because that pending
        // request is what the callers answer.
        ui.waitUntil(10_000) { shadowOf(activity).lastRequestedPermission != null }
        return activity
    }

    @Test
    fun callRingsIsAcceptedConnectsBothTogglesAndHangsUp() {
        val me = ui.launchSignedIn("+255712090001")
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        val caller = ring(me, "+255712090002")
        tap("Accept")
        ui.waitForText("End")
        // The peer connects from its own side, and the wait confirms that its state reached
        // Connected.
        caller.connectCall()
        ui.waitUntil(10_000) { caller.state.value is CallState.Connected }
        // Each toggle is checked by the label it flips to: Mute becomes Unmute and Speaker becomes
        // Earpiece.
        tap("Mute")
        ui.waitForText("Unmute")
        tap("Speaker")
        ui.waitForText("Earpiece")
        tap("End")
        ui.waitForText("You ended the call")
        // The ended card goes away by itself.
        ui.waitUntil(10_000) { ui.onAllNodesWithText("You ended the call").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Starts the call from the app instead. It creates a 1:1 chat through the app's
     * ConversationStore, opens it and taps Voice call, then checks the app's CallManager is
     * ringing exactly the peer's one device.
     */
    @Test
    fun voiceCallStartedFromAChatRingsThePeersDevices() {
        ui.launchSignedIn("+255712090007")
        val peer = runBlocking { AppUnderTest.gateway.signIn("+255712090008") }
        runBlocking { GlobalContext.get().get<ConversationStore>().createOneOnOne(peer.session.userId) }
        ui.waitForText(peer.session.userId)
        ui.onNodeWithText(peer.session.userId).performClick()
        tap("Voice call")
        ui.waitForText("Calling\u2026")
        // assertIs fails unless the state is OutgoingRinging, and it returns the cast value for
        // the participant check.
        val ringing = assertIs<CallState.OutgoingRinging>(GlobalContext.get().get<CallManager>().state.value)
        assertEquals(listOf(peer.session.deviceId), ringing.participantDevices)
    }

    @Test
    fun deniedPermissionFailsTheCall() {
        val activity = acceptWhileThePermissionIsAsked("+255712090003", "+255712090004")
        // The user answers the system's permission request with "deny".
        val request = shadowOf(activity).lastRequestedPermission
        // Answers every requested permission with PERMISSION_DENIED, in an array sized to match
        // the request.
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        ui.waitForText("Call failed")
    }

    @Test
    fun aDismissedPermissionRequestFailsTheCall() {
        val activity = acceptWhileThePermissionIsAsked("+255712090009", "+255712090010")
        // Dismissing the system's permission request answers it with no permissions at all.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), IntArray(0))
        ui.waitForText("Call failed")
    }

    @Test
    fun declineAfterTheCallerCancelledStillEndsTheCall() {
        val me = ui.launchSignedIn("+255712090005")
        val caller = ring(me, "+255712090006")
        // The caller hangs up before the app answers, and its own state is already Ended when the
        // assert checks it without waiting.
        caller.hangUp()
        assertIs<CallState.Ended>(caller.state.value)
        // Declining a call the other side has already left must still bring the app to its
        // declined state.
        tap("Decline")
        ui.waitForText("Call declined")
    }

    companion object {
        /**
         * Reads AppUnderTest.gateway once before the first test and discards the value, so its
         * first access happens outside any test.
         */
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
