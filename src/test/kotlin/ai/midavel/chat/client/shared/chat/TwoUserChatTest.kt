package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.sdk.messaging.dto.PostMessageRequest
import ai.midavel.chat.testing.AppUnderTest
import ai.midavel.chat.testing.launchSignedIn
import ai.midavel.chat.testing.signIn
import ai.midavel.chat.testing.waitForText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Base64
import java.util.UUID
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
        val peer = runBlocking { AppUnderTest.gateway.signIn("+255712000012") }
        val peerMessaging = MessagingClient(peer.http(AppUnderTest.gateway))
        val conversationId = "conv-" + listOf(me.session.userId, peer.session.userId).sorted().joinToString(":")
        val messageId = UUID.randomUUID().toString()
        runBlocking {
            peerMessaging.postMessage(
                PostMessageRequest(
                    messageId = messageId,
                    idempotencyKey = messageId,
                    conversationId = conversationId,
                    senderDeviceId = peer.session.deviceId,
                    epoch = 0UL,
                    kind = "application",
                    ciphertextBase64 = Base64.getEncoder().encodeToString("Hello from the peer".encodeToByteArray()),
                    recipientDeviceIds = listOf(me.session.deviceId),
                ),
            )
        }
        ui.waitForText(peer.session.userId)
        // Stored, and acknowledged: nothing waits in my inbox any more.
        val myMessaging = MessagingClient(me.http(AppUnderTest.gateway))
        ui.eventually { runBlocking { myMessaging.fetchInbox().pending.isEmpty() } }
        ui.onNodeWithText(peer.session.userId).performClick()
        ui.waitForText("Hello from the peer")

        ui.onNode(hasSetTextAction()).performTextInput("Hello back")
        ui.onNodeWithContentDescription("Send message").performClick()
        ui.waitUntil(10_000) { runBlocking { peerMessaging.fetchInbox().pending.isNotEmpty() } }
        val reply = runBlocking { peerMessaging.fetchEnvelope(peerMessaging.fetchInbox().pending.single().messageId) }
        assertEquals(conversationId, reply.conversationId)
        assertEquals("Hello back", Base64.getDecoder().decode(reply.ciphertextBase64).decodeToString())
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun gateway() {
            AppUnderTest.gateway
        }
    }
}
