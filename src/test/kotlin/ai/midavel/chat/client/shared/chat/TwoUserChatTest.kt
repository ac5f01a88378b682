/*
 * Runs one round trip between the app and a Peer. The peer posts into their 1:1 conversation, and
 * the test waits for the chat row, for the app's inbox to drain and for the text in the thread. It
 * then types a reply in the app and reads it back from the peer's inbox. Peer.inbox decodes each
 * pending envelope, so the assertions compare plain text and the conversation id.
 */
package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.waitForText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TwoUserChatTest {
    private val ui = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppUnderTest.freshGraph).around(ui)

    @Test
    fun messageFromAnotherUserShowsInTheChatListAndThreadAndTheReplyReachesThem() {
        val me = ui.launchSignedIn("+255712000011")
        val peer = Peer("+255712000012")
        val conversationId = peer.chatWith(me)
        peer.send(me, "Hello from the peer")
        ui.waitForText(peer.userId)
        // Stored, and acknowledged: nothing waits in my inbox any more.
        val myMessaging = MessagingClient(me.http(AppUnderTest.gateway))
        ui.eventually { runBlocking { myMessaging.fetchInbox().pending.isEmpty() } }
        ui.onNodeWithText(peer.userId).performClick()
        ui.waitForText("Hello from the peer")

        // The open thread has a single text field, so a matcher without a label finds it.
        ui.onNode(hasSetTextAction()).performTextInput("Hello back")
        ui.onNodeWithContentDescription("Send message").performClick()
        // The reply reaches the peer asynchronously. single() then fails if more than one message
        // is waiting.
        ui.waitUntil(10_000) { peer.inbox().isNotEmpty() }
        val (text, reply) = peer.inbox().single()
        assertEquals(conversationId, reply.conversationId)
        assertEquals("Hello back", text)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
