/*
 * Wraps the calling service's room endpoints for creating, joining and ending a media room. Each
 * method resolves a path against the shared MidavelChatHttpClient and sends one request, adding a
 * bearer token from its token provider. Failures are sorted three ways: sending errors become
 * Network, non-2xx responses become whatever mapError builds, and body decode errors become
 * ServerError tagged "decode_failed". The class keeps no state of its own, and nothing in it
 * requires the methods to be called in any order.
 */
package ai.midavel.chat.sdk.calling

import ai.midavel.chat.sdk.calling.dto.CreateRoomRequest
import ai.midavel.chat.sdk.calling.dto.CreateRoomResponse
import ai.midavel.chat.sdk.calling.dto.JoinRoomResponse
import ai.midavel.chat.sdk.transport.Endpoints
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient
import ai.midavel.chat.sdk.transport.MidavelChatHttpException

import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.ContentConvertException

import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException

/**
 * Calling service REST client.
 */
public class CallingClient(private val http: MidavelChatHttpClient) {

    /**
     * `POST /calling/v1/calling/rooms` — create a media room.
     */
    public suspend fun createRoom(
        roomId: String,
        conversationId: String,
        kind: String,
        participantDevices: List<String> = emptyList(),
        ttlMs: Long = 0,
        bandwidthProfile: String = "",
    ): CreateRoomResponse {
        // Arguments go into the request unchanged, including defaults such as ttlMs = 0 and an
        // empty bandwidthProfile; no argument is checked here.
        val body = CreateRoomRequest(
            roomId = roomId,
            conversationId = conversationId,
            kind = kind,
            participantDevices = participantDevices,
            ttlMs = ttlMs,
            bandwidthProfile = bandwidthProfile,
        )
        // The URL is resolved outside the try, so an exception from resolve propagates as thrown
        // rather than being wrapped as Network.
        val resolvedUrl = http.resolve("/calling/v1/calling/rooms")
        // The whole send sits inside the try, so each sending failure falls into one of the catch
        // clauses below.
        val response: HttpResponse = try {
            http.httpClient.request {
                url(resolvedUrl)
                method = HttpMethod.Post
                setBody(body)
                // Attach the bearer token unless the request is marked unauthenticated.
                if (attributes.getOrNull(MidavelChatHttpClient.UNAUTHENTICATED_KEY) != true) {
                    val token = http.tokenProvider.bearer()
                    // When the provider returns null, the request is sent with no Authorization
                    // header rather than failing.
                    if (token != null) {
                        // Removing before appending leaves exactly one Authorization header and
                        // replaces any value already on the builder.
                        headers.remove(HttpHeaders.Authorization)
                        headers.append(HttpHeaders.Authorization, "Bearer $token")
                    }
                }
            }
        } catch (timeout: HttpRequestTimeoutException) {
            // A timeout gets its own clause ahead of the general Throwable case but ends up as the
            // same Network type.
            throw MidavelChatHttpException.Network(timeout)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown unchanged so coroutine cancellation keeps propagating; this
            // clause must stay ahead of the Throwable clause or cancellation would turn into a
            // Network error.
            throw cancellation
        } catch (ktor: MidavelChatHttpException) {
            // Errors already raised as MidavelChatHttpException pass through as they are instead of
            // being wrapped a second time.
            throw ktor
        } catch (cause: Throwable) {
            // Any other exception from sending is wrapped as Network, with the original kept as
            // its cause.
            throw MidavelChatHttpException.Network(cause)
        }
        // Only 2xx statuses reach decoding; a 404, for example, is thrown as the exception
        // mapError builds from that response.
        if (!response.status.isSuccess()) {
            throw http.mapError(response)
        }
        return try {
            response.body<CreateRoomResponse>()
        } catch (e: SerializationException) {
            // The status here is always a success code such as 200, which shows the server
            // answered but its body did not decode as CreateRoomResponse.
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        }
    }

    /** `POST` to the room's join endpoint. */
    public suspend fun joinRoom(
        roomId: String,
    ): JoinRoomResponse {
        // The path comes from Endpoints using roomId; this class does not check or encode roomId
        // itself.
        val resolvedUrl = http.resolve(Endpoints.Calling.join(roomId))
        val response: HttpResponse = try {
            http.httpClient.request {
                url(resolvedUrl)
                method = HttpMethod.Post
                // Unit is sent as the body, so the POST carries no payload object.
                setBody(Unit)
                // Attach the bearer token unless the request is marked unauthenticated.
                if (attributes.getOrNull(MidavelChatHttpClient.UNAUTHENTICATED_KEY) != true) {
                    val token = http.tokenProvider.bearer()
                    if (token != null) {
                        headers.remove(HttpHeaders.Authorization)
                        headers.append(HttpHeaders.Authorization, "Bearer $token")
                    }
                }
            }
        } catch (timeout: HttpRequestTimeoutException) {
            throw MidavelChatHttpException.Network(timeout)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (ktor: MidavelChatHttpException) {
            // As in createRoom, exceptions already of this type pass through without being wrapped
            // again.
            throw ktor
        } catch (cause: Throwable) {
            throw MidavelChatHttpException.Network(cause)
        }
        if (!response.status.isSuccess()) {
            throw http.mapError(response)
        }
        return try {
            response.body<JoinRoomResponse>()
        } catch (e: SerializationException) {
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        }
    }

    /**
     * `DELETE` the room — tear the room down.
     */
    public suspend fun endRoom(roomId: String) {
        val resolvedUrl = http.resolve(Endpoints.Calling.endRoom(roomId))
        val response: HttpResponse = try {
            http.httpClient.request {
                url(resolvedUrl)
                // No body is set for the DELETE.
                method = HttpMethod.Delete
                // Attach the bearer token unless the request is marked unauthenticated.
                if (attributes.getOrNull(MidavelChatHttpClient.UNAUTHENTICATED_KEY) != true) {
                    val token = http.tokenProvider.bearer()
                    if (token != null) {
                        headers.remove(HttpHeaders.Authorization)
                        headers.append(HttpHeaders.Authorization, "Bearer $token")
                    }
                }
            }
        } catch (timeout: HttpRequestTimeoutException) {
            throw MidavelChatHttpException.Network(timeout)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (ktor: MidavelChatHttpException) {
            throw ktor
        } catch (cause: Throwable) {
            throw MidavelChatHttpException.Network(cause)
        }
        if (!response.status.isSuccess()) {
            throw http.mapError(response)
        }
        try {
            // Reading the body as Unit consumes a success response; only SerializationException is
            // mapped to decode_failed here, and any other exception propagates as thrown.
            response.body<Unit>()
        } catch (e: SerializationException) {
            throw MidavelChatHttpException.ServerError(response.status.value, "decode_failed", e.message)
        }
    }
}
