package ai.midavel.chat.sdk.realtime

import ai.midavel.chat.sdk.transport.MidavelChatHttpClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json

/**
 * WebSocket realtime client for the messaging service.
 *
 * It subscribes to the messaging stream, decodes each text frame as a
 * [FanoutEvent] message and emits it on the returned [Flow], manages reconnect with
 * a [ReconnectBackoff] policy, and surfaces a proactive
 * [RealtimeEvent.AuthExpired] signal when the token provider has no bearer.
 *
 * The client is transport-agnostic: it works against a [WebSocketSessionFactory].
 * Collect [events] to drive the connection.
 *
 * @property baseUrl Base URL the stream path is appended to.
 * @property streamPath Path of the messaging fanout stream, appended to [baseUrl].
 * @property backoff Reconnect delay policy.
 */
public class RealtimeClient(
    private val baseUrl: String,
    private val tokenProvider: MidavelChatHttpClient.TokenProvider,
    private val sessionFactory: WebSocketSessionFactory,
    private val streamPath: String = "/messaging/v1/messaging/stream",
    internal val json: Json = defaultJson,
    private val backoff: ReconnectBackoff = ReconnectBackoff.Default,
) {
    /**
     * Connect (and reconnect) to the realtime stream, emitting events for the
     * lifetime of the collector. Cancelling the collection tears the connection down.
     */
    public fun events(): Flow<RealtimeEvent> = channelFlow {
        var attempt = 0
        while (isActive) {
            // Read on every attempt so a refreshed token is picked up on reconnect.
            val bearer = tokenProvider.bearer()
            if (bearer == null) {
                // No token available: surface the proactive signal and wait out the
                // reconnect delay instead of busy-spinning.
                send(RealtimeEvent.AuthExpired)
                delay(backoff.nextDelayMs(attempt))
                attempt++
                continue
            }

            val url = resolveUrl(baseUrl, streamPath)
            var session: WebSocketSessionFactory.Session? = null
            var connectionFailed = false
            try {
                session = sessionFactory.open(url, bearer)
                send(RealtimeEvent.Connected)
                // Reset only after open succeeds, so repeated open failures keep lengthening the
                // backoff.
                attempt = 0

                // One undecodable frame emits a TransportError but keeps the session open; only
                // stream errors end it.
                session.incomingText().catch { cause ->
                    // Mirror the outer handler: never swallow cooperative cancellation.
                    if (cause is CancellationException) throw cause
                    send(RealtimeEvent.TransportError(cause))
                    connectionFailed = true
                }.collect { text ->
                    runCatching { json.decodeFromString(FanoutEvent.serializer(), text) }
                        .onSuccess { event -> send(RealtimeEvent.Fanout(event)) }
                        .onFailure { send(RealtimeEvent.TransportError(it)) }
                }
            } catch (e: CancellationException) {
                // Rethrow so cancellation ends the flow instead of being reported as a transport
                // error and retried.
                throw e
            } catch (e: Throwable) {
                send(RealtimeEvent.TransportError(e))
                connectionFailed = true
            } finally {
                // Close errors are dropped so they never replace the error or cancellation already
                // in flight.
                runCatching { session?.close() }
            }

            // A stream that ends without error skips this block, so the loop reconnects at once
            // with no Reconnecting event and the attempt count left at zero.
            if (connectionFailed) {
                send(RealtimeEvent.Reconnecting)
                delay(backoff.nextDelayMs(attempt))
                attempt++
            }
        }
    }

    public companion object {
        public val defaultJson: Json = Json {
            // Unknown fields from the server do not fail decoding.
            ignoreUnknownKeys = true
            isLenient = false
        }

        /** Joins [baseUrl] and [path] with exactly one `/` separator. */
        internal fun resolveUrl(baseUrl: String, path: String): String {
            val base = baseUrl.trimEnd('/')
            val p = if (path.startsWith("/")) path else "/$path"
            return base + p
        }
    }
}
