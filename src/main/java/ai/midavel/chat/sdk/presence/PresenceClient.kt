/*
 * Four suspend calls reach the presence service through the shared MidavelChatHttpClient, which
 * resolves the URL, owns the Ktor client, supplies the token and maps errors. Each call follows
 * the same steps. It builds a GET or POST and adds the bearer header. It turns any transport
 * failure into MidavelChatHttpException.Network and sends non-2xx responses through mapError. It
 * decodes the body and reports decode failures as ServerError with code "decode_failed". The two
 * snapshot calls decode a wrapper object and return only its list. The class keeps no state of its
 * own, so calls do not depend on each other's order.
 */
package ai.midavel.chat.sdk.presence

import ai.midavel.chat.sdk.presence.dto.HeartbeatRequest
import ai.midavel.chat.sdk.presence.dto.HeartbeatResponse
import ai.midavel.chat.sdk.presence.dto.PresenceSnapshotListResponse
import ai.midavel.chat.sdk.presence.dto.PresenceSnapshotResponse
import ai.midavel.chat.sdk.presence.dto.TypingPublishRequest
import ai.midavel.chat.sdk.presence.dto.TypingPublishResponse
import ai.midavel.chat.sdk.presence.dto.TypingSnapshotEntry
import ai.midavel.chat.sdk.presence.dto.TypingSnapshotListResponse
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient
import ai.midavel.chat.sdk.transport.MidavelChatHttpException
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.serialization.ContentConvertException
import java.util.concurrent.CancellationException

/**
 * HTTP client for the chat presence service.
 */
public open class PresenceClient internal constructor(private val http: MidavelChatHttpClient) {

    /**
     * Each call resolves its path, attaches the bearer token unless the request is flagged
     * unauthenticated, and maps every failure to MidavelChatHttpException. Coroutine cancellation is
     * the only exception that passes through unchanged.
     */
    public suspend fun heartbeat(status: String, ttlMs: Long): HeartbeatResponse {
        // The relative path is turned into a full URL by the shared client.
        val resolvedUrl = http.resolve("/presence/v1/presence/heartbeat")
        val response = try {
            http.httpClient.post(resolvedUrl) {
                // Requests flagged with UNAUTHENTICATED_KEY are sent without a bearer token.
                if (attributes.getOrNull(MidavelChatHttpClient.UNAUTHENTICATED_KEY) != true) {
                    // The token is fetched inside the request builder on every call, so a token
                    // that changes between calls is picked up. A null token means the request goes
                    // out with no Authorization header.
                    val bearer = http.tokenProvider.bearer()
                    if (bearer != null) {
                        // Removing before appending replaces any Authorization header already
                        // present instead of sending two.
                        headers.remove(HttpHeaders.Authorization)
                        headers.append(HttpHeaders.Authorization, "Bearer $bearer")
                    }
                }

                setBody(HeartbeatRequest(status = status, ttlMs = ttlMs))
            }
        } catch (e: HttpRequestTimeoutException) {
            throw MidavelChatHttpException.Network(e)
        } catch (e: CancellationException) {
            // Cancellation is rethrown untouched so the coroutine still cancels. The catch-all
            // below would otherwise wrap it as Network.
            throw e
        } catch (e: MidavelChatHttpException) {
            // A MidavelChatHttpException raised while the request runs is kept as is rather than
            // wrapped a second time.
            throw e
        } catch (e: Throwable) {
            throw MidavelChatHttpException.Network(e)
        }
        // The status is checked before decoding, so an error body is never parsed as a success
        // type.
        if (!response.status.isSuccess()) throw http.mapError(response)
        return try {
            // The decode target is inferred from the return type, HeartbeatResponse.
            response.body()
        } catch (e: kotlinx.serialization.SerializationException) {
            // The code is the successful status that came back, for example 200, with
            // "decode_failed" as the reason and the decoder message attached.
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        } catch (e: ContentConvertException) {
            // Failures that the content converter raises as ContentConvertException are mapped the
            // same way as serialization failures.
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        }
    }

    public suspend fun snapshot(targetUserIds: List<String>): List<PresenceSnapshotResponse> {
        val resolvedUrl = http.resolve("/presence/v1/presence/snapshot")
        val response = try {
            http.httpClient.get(resolvedUrl) {
                if (attributes.getOrNull(MidavelChatHttpClient.UNAUTHENTICATED_KEY) != true) {
                    val bearer = http.tokenProvider.bearer()
                    if (bearer != null) {
                        headers.remove(HttpHeaders.Authorization)
                        headers.append(HttpHeaders.Authorization, "Bearer $bearer")
                    }
                }

                // The ids go out as one comma-joined query value, so ["u1","u2"] becomes
                // targetUserIds=u1,u2. An empty list sends an empty value.
                parameter("targetUserIds", targetUserIds.joinToString(","))
            }
        } catch (e: HttpRequestTimeoutException) {
            throw MidavelChatHttpException.Network(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: MidavelChatHttpException) {
            throw e
        } catch (e: Throwable) {
            throw MidavelChatHttpException.Network(e)
        }
        if (!response.status.isSuccess()) throw http.mapError(response)
        // The explicit type tells body() to decode the wrapper object, not the list that is
        // returned.
        val envelope: PresenceSnapshotListResponse = try {
            response.body()
        } catch (e: kotlinx.serialization.SerializationException) {
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        }
        // Only the presence list is returned to the caller.
        return envelope.presence
    }

    public suspend fun publishTyping(
        signalId: String,
        conversationId: String,
        recipientUserIds: List<String>,
        ttlMs: Long,
    ): TypingPublishResponse {
        // This is the same path that typingSnapshot reads with GET. Here a POST publishes the
        // signal.
        val resolvedUrl = http.resolve("/presence/v1/presence/typing")
        val response = try {
            http.httpClient.post(resolvedUrl) {
                if (attributes.getOrNull(MidavelChatHttpClient.UNAUTHENTICATED_KEY) != true) {
                    val bearer = http.tokenProvider.bearer()
                    if (bearer != null) {
                        headers.remove(HttpHeaders.Authorization)
                        headers.append(HttpHeaders.Authorization, "Bearer $bearer")
                    }
                }

                // The caller's values are sent unchanged in the request body, including ttlMs and
                // the recipient list.
                setBody(
                    TypingPublishRequest(
                        signalId = signalId,
                        conversationId = conversationId,
                        recipientUserIds = recipientUserIds,
                        ttlMs = ttlMs,
                    ),
                )
            }
        } catch (e: HttpRequestTimeoutException) {
            throw MidavelChatHttpException.Network(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: MidavelChatHttpException) {
            throw e
        } catch (e: Throwable) {
            throw MidavelChatHttpException.Network(e)
        }
        if (!response.status.isSuccess()) throw http.mapError(response)
        return try {
            response.body()
        } catch (e: kotlinx.serialization.SerializationException) {
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        }
    }

    public suspend fun typingSnapshot(conversationId: String): List<TypingSnapshotEntry> {
        val resolvedUrl = http.resolve("/presence/v1/presence/typing")
        val response = try {
            http.httpClient.get(resolvedUrl) {
                if (attributes.getOrNull(MidavelChatHttpClient.UNAUTHENTICATED_KEY) != true) {
                    val bearer = http.tokenProvider.bearer()
                    if (bearer != null) {
                        headers.remove(HttpHeaders.Authorization)
                        headers.append(HttpHeaders.Authorization, "Bearer $bearer")
                    }
                }

                // Unlike publishTyping, the conversation is sent as a query parameter, because a
                // GET carries no body here.
                parameter("conversationId", conversationId)
            }
        } catch (e: HttpRequestTimeoutException) {
            throw MidavelChatHttpException.Network(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: MidavelChatHttpException) {
            throw e
        } catch (e: Throwable) {
            throw MidavelChatHttpException.Network(e)
        }
        if (!response.status.isSuccess()) throw http.mapError(response)
        // As with snapshot, the wrapper type is declared so the right class is decoded before its
        // list is unwrapped.
        val envelope: TypingSnapshotListResponse = try {
            response.body()
        } catch (e: kotlinx.serialization.SerializationException) {
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        }
        // The typing entries are returned, and any other fields of the wrapper are dropped.
        return envelope.typing
    }
}
