/*
 * Opens WebSocket connections through a Ktor HttpClient and wraps each one as a session that
 * streams text messages and can be closed. The open call must succeed before any session exists;
 * the session then reads the connection's single incoming channel.
 */
package ai.midavel.chat.sdk.realtime

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class KtorWebSocketSessionFactory(
    private val httpClient: HttpClient,
) : WebSocketSessionFactory {

    override suspend fun open(url: String, bearerToken: String): WebSocketSessionFactory.Session {

        // The handshake carries the token as a Bearer Authorization header; open returns only
        // after the connection is established.
        val session = httpClient.webSocketSession(url) {
            header(HttpHeaders.Authorization, "Bearer $bearerToken")
        }
        return KtorSession(session)
    }

    private class KtorSession(
        private val session: DefaultClientWebSocketSession,
    ) : WebSocketSessionFactory.Session {
        /**
         * The flow is cold: each collection reads the shared incoming channel, so concurrent
         * collectors split frames between them. Binary, ping and close frames are skipped.
         */
        override fun incomingText(): Flow<String> = flow {
            try {
                for (frame in session.incoming) {
                    if (frame is Frame.Text) emit(frame.readText())
                }
            } catch (_: ClosedReceiveChannelException) {
                // Channel closed by the remote side; the flow just completes.
            }
        }

        override suspend fun close() {
            session.close()
        }
    }
}
