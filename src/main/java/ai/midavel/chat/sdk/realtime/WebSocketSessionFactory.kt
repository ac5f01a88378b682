package ai.midavel.chat.sdk.realtime

import kotlinx.coroutines.flow.Flow

/**
 * Opens WebSocket sessions for [RealtimeClient], so the client does not depend on one transport.
 */
interface WebSocketSessionFactory {
    suspend fun open(url: String, bearerToken: String): Session

    /** One open socket: its text frames, and a way to close it. */
    interface Session {
        fun incomingText(): Flow<String>
        suspend fun close()
    }
}
