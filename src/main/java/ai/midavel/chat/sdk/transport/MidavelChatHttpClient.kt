/*
 * Wraps one Ktor HttpClient so that SDK calls can resolve a path against baseUrl, attach a bearer
 * token fetched fresh for each call, execute the request, and either decode a typed body or throw
 * a MidavelChatHttpException. Each request helper follows the same path: it fills an
 * HttpRequestBuilder, lets the caller's configure block run last, and checks UNAUTHENTICATED_KEY
 * before asking the TokenProvider. It then executes on the shared client, wraps transport failures
 * as Network, and hands non-2xx responses to mapError. Decode failures become ServerError with
 * code "decode_failed". The client and its plugins are built once at construction, and close
 * releases it.
 */
package ai.midavel.chat.sdk.transport

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.ContentConvertException
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey

import java.io.IOException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * HTTP transport abstraction for the MidavelChat SDK:
 *
 *   1. Construct a [HttpClient] with `ContentNegotiation` + JSON codec +
 *      `Logging` (HEADERS level, redacting `Authorization`) +
 *      `DefaultRequest` (Accept / UA / Content-Type).
 *   2. Resolve base URL + path (relative or absolute) into a fully-qualified
 *      URL.
 *   3. Inject the `Authorization: Bearer <token>` header through a
 *      caller-supplied [TokenProvider] **unless** the request is marked
 *      `unauthenticated`.
 *   4. Map non-2xx statuses into the canonical [MidavelChatHttpException]
 *      sealed hierarchy.
 */
class MidavelChatHttpClient(
    /** API base URL. */
    val baseUrl: String,
    /**
     * Bearer-token source. Called per-request so the SDK always sends the
     * most-recent access token.
     * Returning `null` sends the request without an `Authorization` header.
     */
    val tokenProvider: TokenProvider,
    /** Application User-Agent header. */
    val userAgent: String = DEFAULT_USER_AGENT,
    /**
     * Caller-supplied [Json] codec. Defaults to [defaultJson], which
     * ignores unknown keys.
     */
    val json: Json = defaultJson,
    /**
     * Optional Ktor [Logger]. When null, the
     * [io.ktor.client.plugins.logging.Logging] plugin's default logger is used.
     */
    val logger: Logger? = null,
    /**
     * Optional pre-configured [HttpClientEngine]. When non-null the
     * underlying [httpClient] is built on that engine; otherwise Ktor's
     * default engine is used.
     */
    engine: HttpClientEngine? = null,
) {

    /**
     * Holds values shared by every instance; each request helper reads UNAUTHENTICATED_KEY to
     * decide whether to call the token provider.
     */
    companion object {
        /** Default application User-Agent — overridable per consumer app. */
        const val DEFAULT_USER_AGENT: String = "MidavelChat-SDK/0.1.0"

        /** Default JSON codec — ignores unknown keys, omits explicit nulls. */
        val defaultJson: Json = Json {
            // Response fields that the target class does not declare are skipped instead of
            // failing decoding, so the server can add fields without breaking older SDK models.
            ignoreUnknownKeys = true
            // With explicitNulls off, null properties are left out of encoded request bodies, and
            // a missing key decodes to null for a nullable property.
            explicitNulls = false
            // Properties still equal to their declared defaults are written into request bodies
            // anyway, so the server always sees them.
            encodeDefaults = true
            // Strict parsing also applies in mapError, which parses error bodies with the instance
            // codec; an error body that is not standard JSON leaves code, message and field all
            // null.
            isLenient = false
        }

        /** Request attribute — `true` means skip Bearer-token injection. */
        val UNAUTHENTICATED_KEY: AttributeKey<Boolean> =
            AttributeKey("ai.midavel.chat.sdk.transport.unauthenticated")
    }

    /**
     * Pluggable Bearer-token source. Called per-request.
     */
    fun interface TokenProvider {
        /**
         * Runs inside each authenticated helper's try block, just before execution, so a suspended
         * refresh delays only that request; a null result means the request goes out without an
         * Authorization header.
         */
        suspend fun bearer(): String?
    }

    /** The shared [HttpClient] — built once per client instance. */
    val httpClient: HttpClient =
        if (engine != null) HttpClient(engine) { wireClientConfig() }
        else HttpClient { wireClientConfig() }

    /**
     * Written as an extension on HttpClientConfig so that both constructor branches, with and
     * without a supplied engine, install exactly the same plugins.
     */
    private fun HttpClientConfig<*>.wireClientConfig() {
        // The label is needed because inside this block a bare `json` resolves to the plugin's
        // json() function; the instance codec is what setBody and body<Res>() then use.
        install(ContentNegotiation) { json(this@MidavelChatHttpClient.json) }
        install(Logging) {
            // HEADERS logs request and response lines and their headers but never bodies, so JSON
            // payloads do not reach the log.
            level = LogLevel.HEADERS
            // A header that matches this predicate is logged with a placeholder instead of its
            // value; the comparison ignores case because HTTP header names are case-insensitive.
            sanitizeHeader { header ->
                header.equals(HttpHeaders.Authorization, ignoreCase = true)
            }
            // The logger is replaced only when one was supplied; `this.logger` is the plugin
            // setting, and the labeled reference is the constructor parameter.
            this@MidavelChatHttpClient.logger?.let { this.logger = it }
        }
        // These defaults are merged into every request built on httpClient, including the GETs, so
        // each request advertises JSON for both Accept and Content-Type.
        install(DefaultRequest) {
            accept(ContentType.Application.Json)
            header(HttpHeaders.UserAgent, userAgent)
            contentType(ContentType.Application.Json)
        }
    }

    /** Resolve a path — accepts absolute or relative paths. */
    fun resolve(pathOrUrl: String): String {
        // A full URL is returned unchanged and ignores baseUrl; the prefix test is case-sensitive,
        // so only lowercase schemes count as absolute.
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return pathOrUrl
        }
        // Stripping all trailing slashes from the base and ensuring exactly one leading slash on
        // the path avoids both doubled and missing separators: a base ending in "/v1/" with the
        // path "chats" gives ".../v1/chats".
        val b = baseUrl.trimEnd('/')
        val p = if (pathOrUrl.startsWith("/")) pathOrUrl else "/$pathOrUrl"
        return b + p
    }

    // -----------------------------------------------------------------
    // Authenticated request helpers — auto-inject Bearer.
    // -----------------------------------------------------------------

    /**
     * POST a JSON body. Auto-injects the current access-token as
     * `Authorization: Bearer …`.
     */
    suspend inline fun <reified Req : Any, reified Res : Any> postAuthenticated(
        path: String,
        body: Req,
        crossinline configure: HttpRequestBuilder.() -> Unit = {},
    ): Res {
        val urlString = resolve(path)
        val httpResponse: HttpResponse = try {
            // configure runs after the method and body are set, so it can override either one, add
            // headers, or set UNAUTHENTICATED_KEY to skip the token lookup below.
            val reqBuilder = HttpRequestBuilder().apply {
                url(urlString)
                method = HttpMethod.Post
                // Because Req is reified, its type information travels with the body, and
                // ContentNegotiation serializes it with the instance codec.
                setBody(body)
                configure(this)
            }
            // A missing attribute counts as authenticated; only an explicit true skips the token
            // provider.
            if (reqBuilder.attributes.getOrNull(UNAUTHENTICATED_KEY) != true) {
                // This call is inside the try, so an exception from the token provider reaches the
                // caller as Network, unless it is already an MidavelChatHttpException.
                val tok = tokenProvider.bearer()
                if (tok != null) {
                    // Removing the header first means a token from the provider replaces any
                    // Authorization header that configure added, rather than sending two.
                    reqBuilder.headers.remove(HttpHeaders.Authorization)
                    reqBuilder.headers.append(HttpHeaders.Authorization, "Bearer $tok")
                }
            }
            // Executing without a response block makes Ktor read the whole body into memory before
            // returning, so body<Res>() and mapError can still read it after this try ends.
            HttpStatement(reqBuilder, httpClient).execute()
        } catch (e: HttpRequestTimeoutException) {
            // This clause comes before the cancellation clause, so a timeout is always reported as
            // Network.
            throw MidavelChatHttpException.Network(e)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown unchanged so the coroutine still cancels normally; without
            // this clause the Throwable catch below would wrap it as Network.
            throw e
        } catch (e: MidavelChatHttpException) {
            // Exceptions that are already typed, such as one thrown by the token provider, pass
            // through unwrapped.
            throw e
        } catch (t: Throwable) {
            // Any other failure becomes Network, including an exception thrown by configure or by
            // URL parsing.
            throw MidavelChatHttpException.Network(t)
        }
        // isSuccess covers 200 to 299; any other status that gets here, such as an unfollowed
        // redirect, goes to mapError.
        if (!httpResponse.status.isSuccess()) {
            throw mapError(httpResponse)
        }
        return try {
            // Decoding runs outside the transport try, so a malformed successful body is never
            // reported as Network.
            httpResponse.body<Res>()
        } catch (e: SerializationException) {
            // The status here is always 2xx, so a bad body on a 200 response yields
            // ServerError(200, "decode_failed", ...).
            throw MidavelChatHttpException.ServerError(httpResponse.status.value, "decode_failed", e.message)
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(httpResponse.status.value, "decode_failed", e.message)
        }
    }

    /**
     * GET that auto-injects the current access-token as
     * `Authorization: Bearer …`.
     */
    suspend inline fun <reified Res : Any> getAuthenticated(
        path: String,
        crossinline configure: HttpRequestBuilder.() -> Unit = {},
    ): Res {
        // Follows the same flow as postAuthenticated but sets no body, so only the Content-Type
        // default and any configure headers go out.
        val urlString = resolve(path)
        val httpResponse: HttpResponse = try {
            val reqBuilder = HttpRequestBuilder().apply {
                url(urlString)
                method = HttpMethod.Get
                configure(this)
            }
            // Because configure has already run, a GET can still opt out of the token by setting
            // UNAUTHENTICATED_KEY itself.
            if (reqBuilder.attributes.getOrNull(UNAUTHENTICATED_KEY) != true) {
                val tok = tokenProvider.bearer()
                if (tok != null) {
                    reqBuilder.headers.remove(HttpHeaders.Authorization)
                    reqBuilder.headers.append(HttpHeaders.Authorization, "Bearer $tok")
                }
            }
            HttpStatement(reqBuilder, httpClient).execute()
        } catch (e: HttpRequestTimeoutException) {
            throw MidavelChatHttpException.Network(e)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: MidavelChatHttpException) {
            throw e
        } catch (t: Throwable) {
            throw MidavelChatHttpException.Network(t)
        }
        if (!httpResponse.status.isSuccess()) {
            throw mapError(httpResponse)
        }
        return try {
            httpResponse.body<Res>()
        } catch (e: SerializationException) {
            throw MidavelChatHttpException.ServerError(httpResponse.status.value, "decode_failed", e.message)
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(httpResponse.status.value, "decode_failed", e.message)
        }
    }

    // -----------------------------------------------------------------
    // Unauthenticated request helpers.
    // -----------------------------------------------------------------

    /** POST bypassing Bearer-token injection. */
    suspend inline fun <reified Req : Any, reified Res : Any> postUnauthenticated(
        path: String,
        body: Req,
        crossinline configure: HttpRequestBuilder.() -> Unit = {},
    ): Res {
        val urlString = resolve(path)
        val httpResponse: HttpResponse = try {
            val reqBuilder = HttpRequestBuilder().apply {
                url(urlString)
                method = HttpMethod.Post
                setBody(body)
                // The attribute is set before configure runs, so a configure block that stores
                // false here turns token injection back on through the shared check below.
                attributes.put(UNAUTHENTICATED_KEY, true)
                configure(this)
            }
            // The check is the same one the authenticated helpers use; with the attribute still
            // true, the token provider is never called.
            if (reqBuilder.attributes.getOrNull(UNAUTHENTICATED_KEY) != true) {
                val tok = tokenProvider.bearer()
                if (tok != null) {
                    reqBuilder.headers.remove(HttpHeaders.Authorization)
                    reqBuilder.headers.append(HttpHeaders.Authorization, "Bearer $tok")
                }
            }
            HttpStatement(reqBuilder, httpClient).execute()
        } catch (e: HttpRequestTimeoutException) {
            throw MidavelChatHttpException.Network(e)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: MidavelChatHttpException) {
            throw e
        } catch (t: Throwable) {
            throw MidavelChatHttpException.Network(t)
        }
        if (!httpResponse.status.isSuccess()) {
            throw mapError(httpResponse)
        }
        return try {
            httpResponse.body<Res>()
        } catch (e: SerializationException) {
            throw MidavelChatHttpException.ServerError(httpResponse.status.value, "decode_failed", e.message)
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(httpResponse.status.value, "decode_failed", e.message)
        }
    }

    /** GET bypassing Bearer-token injection. */
    suspend inline fun <reified Res : Any> getUnauthenticated(
        path: String,
        crossinline configure: HttpRequestBuilder.() -> Unit = {},
    ): Res {
        val urlString = resolve(path)
        val httpResponse: HttpResponse = try {
            val reqBuilder = HttpRequestBuilder().apply {
                url(urlString)
                method = HttpMethod.Get
                // As in postUnauthenticated, this marks the request before configure runs, so the
                // caller has the final say on token injection.
                attributes.put(UNAUTHENTICATED_KEY, true)
                configure(this)
            }
            if (reqBuilder.attributes.getOrNull(UNAUTHENTICATED_KEY) != true) {
                val tok = tokenProvider.bearer()
                if (tok != null) {
                    reqBuilder.headers.remove(HttpHeaders.Authorization)
                    reqBuilder.headers.append(HttpHeaders.Authorization, "Bearer $tok")
                }
            }
            HttpStatement(reqBuilder, httpClient).execute()
        } catch (e: HttpRequestTimeoutException) {
            throw MidavelChatHttpException.Network(e)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: MidavelChatHttpException) {
            throw e
        } catch (t: Throwable) {
            throw MidavelChatHttpException.Network(t)
        }
        if (!httpResponse.status.isSuccess()) {
            throw mapError(httpResponse)
        }
        return try {
            httpResponse.body<Res>()
        } catch (e: SerializationException) {
            throw MidavelChatHttpException.ServerError(httpResponse.status.value, "decode_failed", e.message)
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(httpResponse.status.value, "decode_failed", e.message)
        }
    }

    // -----------------------------------------------------------------
    // Generic execution + error mapping.
    // -----------------------------------------------------------------

    /**
     * Execute a prepared request, applying the standard
     * [MidavelChatHttpException] mapping. `Res` is decoded via the
     * `ContentNegotiation` plugin.
     */
    suspend inline fun <reified Res : Any> execute(
        path: String,
        crossinline configure: HttpRequestBuilder.() -> Unit,
    ): Res {
        val urlString = resolve(path)
        val httpResponse: HttpResponse = try {
            // No method is set here, so a request is sent with the builder's default GET unless
            // configure chooses another method or adds a body.
            val reqBuilder = HttpRequestBuilder().apply {
                url(urlString)
                configure(this)
            }
            // Both token behaviors go through this one entry point: a configure that sets
            // UNAUTHENTICATED_KEY to true skips the provider.
            if (reqBuilder.attributes.getOrNull(UNAUTHENTICATED_KEY) != true) {
                val tok = tokenProvider.bearer()
                if (tok != null) {
                    reqBuilder.headers.remove(HttpHeaders.Authorization)
                    reqBuilder.headers.append(HttpHeaders.Authorization, "Bearer $tok")
                }
            }
            HttpStatement(reqBuilder, httpClient).execute()
        } catch (e: HttpRequestTimeoutException) {
            throw MidavelChatHttpException.Network(e)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: MidavelChatHttpException) {
            throw e
        } catch (t: Throwable) {
            throw MidavelChatHttpException.Network(t)
        }
        if (!httpResponse.status.isSuccess()) {
            throw mapError(httpResponse)
        }
        return try {
            httpResponse.body<Res>()
        } catch (e: SerializationException) {
            throw MidavelChatHttpException.ServerError(
                status = httpResponse.status.value,
                code = "decode_failed",
                errorMessage = e.message,
            )
        } catch (e: ContentConvertException) {
            throw MidavelChatHttpException.ServerError(
                status = httpResponse.status.value,
                code = "decode_failed",
                errorMessage = e.message,
            )
        }
    }

    /**
     * Build a typed [MidavelChatHttpException] from a non-2xx response.
     */
    suspend fun mapError(response: HttpResponse): MidavelChatHttpException {
        val status = response.status
        // A body that cannot be read becomes null instead of throwing, so mapError still returns
        // an exception for the status alone.
        val rawBody: String? = runCatching { response.bodyAsText() }.getOrNull()
        // An empty or whitespace-only body is treated the same as no body.
        val rawDecoded = if (rawBody.isNullOrBlank()) null else rawBody
        val parsed: JsonObject? = rawDecoded?.let {
            try {
                // A valid JSON body that is an array or a primitive is not an object, so it yields
                // null and every extracted field stays null.
                json.parseToJsonElement(it) as? JsonObject
            } catch (_: SerializationException) {
                null
            }
        }
        // Each of the three keys is read only when it is a primitive; a JSON null, an object or an
        // array gives null.
        val code = (parsed?.get("error") as? JsonPrimitive)?.contentOrNull
        val message = (parsed?.get("message") as? JsonPrimitive)?.contentOrNull
        val field = (parsed?.get("field") as? JsonPrimitive)?.contentOrNull

        return when (status) {
            // Validation needs both field and message: a body with "field" and "message" gives
            // Validation, while one with only "field" gives BadRequest with code "bad_request".
            HttpStatusCode.BadRequest -> if (field != null && message != null) {
                MidavelChatHttpException.Validation(field = field, errorMessage = message)
            } else {
                MidavelChatHttpException.BadRequest(code = code ?: "bad_request", errorMessage = message)
            }
            // The 401, 403 and 404 cases keep only the error code; any server message is dropped.
            HttpStatusCode.Unauthorized -> MidavelChatHttpException.Unauthorized(code = code)
            HttpStatusCode.Forbidden -> MidavelChatHttpException.Forbidden(code = code)
            HttpStatusCode.NotFound -> MidavelChatHttpException.NotFound(code = code)
            // A 409 response with no "error" key still gets a non-null code, "conflict".
            HttpStatusCode.Conflict -> MidavelChatHttpException.Conflict(code = code ?: "conflict", errorMessage = message)
            HttpStatusCode.TooManyRequests -> {
                // The Retry-After header wins when it holds whole seconds: a header of "30" gives
                // 30. A date-form header or no header falls back to the body's
                // retry_after_seconds, so a body value of 12 gives 12. If neither is present, the
                // result is null.
                val retryAfter: Long? = response.headers[HttpHeaders.RetryAfter]
                    ?.trim()
                    ?.toLongOrNull()
                    ?: (parsed?.get("retry_after_seconds") as? JsonPrimitive)?.intOrNull?.toLong()
                MidavelChatHttpException.RateLimited(retryAfterSeconds = retryAfter, code = code)
            }
            else -> when {
                // Any 5xx status other than those matched above becomes ServerError with the real
                // status; its code may be null.
                status.value in 500..599 -> MidavelChatHttpException.ServerError(
                    status = status.value,
                    code = code,
                    errorMessage = message,
                )
                else -> MidavelChatHttpException.BadRequest(
                    code = code ?: "http_${status.value}",
                    errorMessage = message,
                )
            }
        }
    }

    /** Shut the underlying [HttpClient] down. Idempotent. */
    @Throws(IOException::class)
    fun close() {
        // When an engine was passed to the constructor, Ktor leaves closing that engine to its
        // owner, so this call releases only the client itself.
        httpClient.close()
    }
}
