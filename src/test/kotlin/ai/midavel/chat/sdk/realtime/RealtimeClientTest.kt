package ai.midavel.chat.sdk.realtime

import ai.midavel.chat.sdk.messaging.MessagingClient
import ai.midavel.chat.sdk.messaging.dto.PostMessageRequest
import ai.midavel.chat.stubs.gateway.StandInGateway
import ai.midavel.chat.testing.signIn
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealtimeClientTest {
    private val gateway = StandInGateway().start()

    @After
    fun stop() = gateway.stop()

    @Test
    fun messageFromAnotherDeviceArrivesOnTheStream() = runBlocking {
        val sender = gateway.signIn("+255711000001")
        val recipient = gateway.signIn("+255711000002")
        val realtime = RealtimeClient(
            gateway.realtimeUrl,
            { recipient.session.token },
            KtorWebSocketSessionFactory(HttpClient { install(WebSockets) }),
        )
        // An unlimited channel never suspends the collector, so no event is lost while the test
        // waits.
        val events = Channel<RealtimeEvent>(Channel.UNLIMITED)
        // The collector runs as a child of runBlocking, so it must be cancelled at the end or
        // runBlocking would never return.
        val collecting = launch { realtime.events().collect { events.send(it) } }
        withTimeout(10_000) {
            // Posting only after Connected matters because the gateway fans out only to sockets
            // already open; an earlier post would be missed.
            assertEquals(RealtimeEvent.Connected, events.receive())
            val messageId = UUID.randomUUID().toString()
            MessagingClient(sender.http(gateway)).postMessage(
                PostMessageRequest(
                    messageId = messageId,
                    idempotencyKey = messageId,
                    conversationId = "conversation-1",
                    senderDeviceId = sender.session.deviceId,
                    epoch = 0UL,
                    kind = "application",
                    ciphertextBase64 = "aGk=",
                    recipientDeviceIds = listOf(recipient.session.deviceId),
                ),
            )
            // The cast fails the test if any other event kind comes next.
            val fanout = events.receive() as RealtimeEvent.Fanout
            assertEquals(messageId, fanout.event.messageId)
            assertEquals(sender.session.deviceId, fanout.event.senderDeviceId)
        }
        collecting.cancel()
    }
}
