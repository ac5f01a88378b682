/*
 * Checks the server-side effects of the running app for push tokens, presence and typing. Each
 * test watches the gateway directly, or queries it through SDK clients as a second signed-in
 * device, and polls with waitUntil. The UI serves only to drive the app: signing out, moving the
 * activity's lifecycle, opening a thread and typing into it.
 */
package ai.midavel.chat.client.shared.presence

import ai.midavel.chat.android.MainActivity
import ai.midavel.chat.client.shared.chat.ConversationStore
import ai.midavel.chat.sdk.identity.IdentityClient
import ai.midavel.chat.sdk.presence.PresenceClient
import ai.midavel.chat.sdk.transport.MidavelChatHttpException
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.signIn
import ai.midavel.chat.testing.storeSignedIn
import ai.midavel.chat.testing.waitFor
import ai.midavel.chat.testing.waitForText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

@RunWith(AndroidJUnit4::class)
class PushPresenceTypingTest {
    private val ui = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    private val gateway get() = AppUnderTest.gateway

    @Test
    fun pushTokenIsRegisteredWhileSignedInAndRevokedOnSignOut() {
        val me = ui.launchSignedIn("+255712140001")
        // The token shows up some time after launch, so the test polls the gateway for up to 10
        // seconds under this device's ID.
        ui.waitUntil(10_000) { gateway.pushTokenFor(me.session.deviceId) != null }
        ui.onNodeWithContentDescription("Settings").performClick()
        // The button comes with the loaded profile.
        ui.waitForText("Sign out")
        ui.onNodeWithText("Sign out").performClick()
        // The dialog's confirm button has the same label as the card's button, so the last match
        // is the dialog's.
        ui.onAllNodesWithText("Sign out").onLast().performClick()
        ui.waitForText("What's your phone number?")
        ui.waitUntil(10_000) { gateway.pushTokenFor(me.session.deviceId) == null }
        // The session token was revoked on the server too.
        val oldToken = runCatching { runBlocking { IdentityClient(me.http(gateway)).getProfile(me.session.userId) } }
        // An Unauthorized error, and no other failure, is what shows the old session no longer
        // works.
        assertTrue(oldToken.exceptionOrNull() is MidavelChatHttpException.Unauthorized)
    }

    @Test
    fun presenceIsOnlineWhileResumedAndAwayOnPause() {
        // The session is prepared without launching. ActivityScenario then starts MainActivity, so
        // the test holds the scenario whose lifecycle it moves.
        val me = storeSignedIn("+255712140002")
        val app = ActivityScenario.launch(MainActivity::class.java)
        ui.waitFor(hasContentDescription("Settings"))
        val peer = runBlocking { gateway.signIn("+255712140003") }
        val presence = PresenceClient(peer.http(gateway))
        // single() requires exactly one entry back for the one user ID asked about.
        fun status() = runBlocking { presence.snapshot(listOf(me.session.userId)).single().status }
        ui.waitUntil(10_000) { status() == "online" }
        // Moving to CREATED takes the activity through onPause and onStop. The app must then
        // report away.
        app.moveToState(Lifecycle.State.CREATED)
        ui.waitUntil(10_000) { status() == "away" }
    }

    @Test
    fun typingIsSeenByTheOtherSideBothWays() {
        val me = ui.launchSignedIn("+255712140004")
        val peer = runBlocking { gateway.signIn("+255712140005") }
        val conversation = runBlocking {
            GlobalContext.get().get<ConversationStore>().createOneOnOne(peer.session.userId)
        }
        // The new chat shows in the list, titled with the peer's user ID.
        ui.waitForText(peer.session.userId)
        ui.onNodeWithText(peer.session.userId).performClick()
        val peerPresence = PresenceClient(peer.http(gateway))
        // Published as the peer, to me alone, in the shared conversation, so the open thread must
        // show it as typing.
        runBlocking { peerPresence.publishTyping("a".repeat(32), conversation.id, listOf(me.session.userId), 15_000) }
        ui.waitForText("typing…")
        // A partial word is enough input. The wait below needs the peer's snapshot to list me as a
        // sender.
        ui.onNode(hasSetTextAction()).performTextInput("Hel")
        ui.waitUntil(10_000) {
            runBlocking { peerPresence.typingSnapshot(conversation.id) }.any { it.senderUserId == me.session.userId }
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
