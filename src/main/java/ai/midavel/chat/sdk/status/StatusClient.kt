package ai.midavel.chat.sdk.status

import ai.midavel.chat.sdk.status.dto.PublishStatusRequest
import ai.midavel.chat.sdk.status.dto.StatusInboxResponse
import ai.midavel.chat.sdk.status.dto.StatusPost
import ai.midavel.chat.sdk.status.dto.ViewerReceiptResponse
import ai.midavel.chat.sdk.status.dto.ViewersResponse
import ai.midavel.chat.sdk.transport.Endpoints
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient
import ai.midavel.chat.sdk.transport.MidavelChatHttpException
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.ContentConvertException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Typed HTTP client for status posts.
 *
 * Endpoints (resolved through [MidavelChatHttpClient.resolve]):
 *
 * | Method | Path                                  | Body                          | Response      |
 * |--------|---------------------------------------|-------------------------------|---------------|
 * | POST   | `/status/v1/status/posts`             | [PublishStatusRequest]        | [StatusPost]  |
 * | GET    | `/status/v1/status/inbox`             | —                             | [StatusInboxResponse] |
 * | POST   | `Endpoints.Status.view(id)`           | `{}`                          | [ViewerReceiptResponse] |
 * | DELETE | `Endpoints.Status.deletePost(id)`     | —                             | `Unit`        |
 * | GET    | `Endpoints.Status.viewers(id)`        | —                             | [ViewersResponse] |
 *
 * Auth is sourced from the supplied [MidavelChatHttpClient]'s
 * [MidavelChatHttpClient.tokenProvider][ai.midavel.chat.sdk.transport.MidavelChatHttpClient.tokenProvider]
 * — this client does not own bearer storage.
 */
public open class StatusClient internal constructor(
    private val http: MidavelChatHttpClient,
) {

    /** `POST /status/v1/status/posts` — publish a new status post. */
    public open suspend fun publishStatus(body: PublishStatusRequest): StatusPost =
        call<StatusPost>("/status/v1/status/posts", HttpMethod.Post, {
            setBody(body)
        }) { it.body<StatusPost>() }

    /** `GET /status/v1/status/inbox` — fetch the status inbox. */
    public open suspend fun fetchInbox(): StatusInboxResponse =
        call<StatusInboxResponse>("/status/v1/status/inbox", HttpMethod.Get, {}) {
            it.body<StatusInboxResponse>()
        }

    /** `POST` to the status view endpoint with an empty body — record a view. */
    public open suspend fun recordView(statusId: String): ViewerReceiptResponse =
        call<ViewerReceiptResponse>(Endpoints.Status.view(statusId), HttpMethod.Post, {
            // An empty map serializes to the JSON body `{}`.
            setBody(emptyMap<String, String>())
        }) { it.body<ViewerReceiptResponse>() }

    /** `DELETE` the status post. */
    public open suspend fun deleteStatus(statusId: String) {
        call<Unit>(Endpoints.Status.deletePost(statusId), HttpMethod.Delete, {}) {
            it.body<Unit>()
        }
    }

    /** `GET` the viewer list of a status post. */
    public open suspend fun listViewers(statusId: String): ViewersResponse =
        call<ViewersResponse>(Endpoints.Status.viewers(statusId), HttpMethod.Get, {}) {
            it.body<ViewersResponse>()
        }

    // ---- internal: bearer-from-tokenProvider call wrapper ----------
    //
    // Builds the request, attaches the bearer from `http.tokenProvider`
    // (unless the unauthenticated attribute is set) and executes it.
    // Transport failures become `Network`; non-2xx responses are thrown
    // through `mapError`; decode failures become `ServerError`.

    private suspend fun <T> call(
        path: String,
        httpMethod: HttpMethod,
        configure: HttpRequestBuilder.() -> Unit,
        decode: suspend (HttpResponse) -> T,
    ): T {
        // Resolved before the try, so a failure here propagates unwrapped.
        val resolvedUrl = http.resolve(path)

        val response =
            try {
                val client = http.httpClient
                val builder =
                    HttpRequestBuilder().apply {
                        url(resolvedUrl)
                        method = httpMethod
                        configure()
                    }
                // configure() has already run, so a per-call block can set this attribute to skip
                // the bearer; an absent attribute reads as null and counts as authenticated.
                val unauth = builder.attributes.getOrNull(MidavelChatHttpClient.UNAUTHENTICATED_KEY) == true
                if (!unauth) {
                    val bearer = http.tokenProvider.bearer()
                    // With a null bearer the request goes out without a provider token.
                    if (bearer != null) {
                        // Removing first keeps a single Authorization value, so the provider's
                        // bearer replaces any header set in configure().
                        builder.headers.remove(HttpHeaders.Authorization)
                        builder.headers.append(HttpHeaders.Authorization, "Bearer $bearer")
                    }
                }
                val statement = HttpStatement(builder, client)
                statement.execute()
            } catch (e: HttpRequestTimeoutException) {
                // Listed before the CancellationException catch so a timeout is reported as
                // Network rather than rethrown as cancellation.
                throw MidavelChatHttpException.Network(e)
            } catch (e: CancellationException) {
                // Coroutine cancellation must propagate unchanged, so it is rethrown here, ahead
                // of the catch-all that would otherwise turn it into Network.
                throw e
            } catch (e: MidavelChatHttpException) {
                // Already-typed SDK errors pass through as they are instead of being rewrapped as
                // Network.
                throw e
            } catch (t: Throwable) {
                throw MidavelChatHttpException.Network(t)
            }
        // Checked outside the try so the exception from mapError is not caught and rewrapped as
        // Network.
        if (!response.status.isSuccess()) {
            throw http.mapError(response)
        }
        // Only serialization failures are mapped; the HTTP status is kept, e.g. a 200 with a
        // malformed body gives status 200 and code "decode_failed".
        return try {
            decode(response)
        } catch (e: SerializationException) {
            throw MidavelChatHttpException.ServerError(
                status = response.status.value,
                code = "decode_failed",
                errorMessage = e.message,
            )
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(
                status = response.status.value,
                code = "decode_failed",
                errorMessage = e.message,
            )
        }
    }
}
