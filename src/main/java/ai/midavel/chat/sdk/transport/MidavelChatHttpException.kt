package ai.midavel.chat.sdk.transport

/**
 * Typed exceptions surfaced by [MidavelChatHttpClient], so UI code can pattern-match with `when`
 * instead of inspecting raw responses.
 *
 * The hierarchy is sealed so `when` expressions over [MidavelChatHttpException] are
 * exhaustiveness-checked by the compiler.
 */
sealed class MidavelChatHttpException private constructor(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause) {

    /** The request was rejected as malformed. */
    class BadRequest(val code: String, val errorMessage: String?) :
        MidavelChatHttpException("bad_request($code): ${errorMessage ?: "(no message)"}")

    /** The caller is not authenticated. */
    class Unauthorized(val code: String? = null) :
        MidavelChatHttpException("unauthorized${code?.let { "($it)" } ?: ""}")

    /** The caller is authenticated but the operation isn't allowed. */
    class Forbidden(val code: String? = null) :
        MidavelChatHttpException("forbidden${code?.let { "($it)" } ?: ""}")

    /** The requested resource doesn't exist. */
    class NotFound(val code: String? = null) :
        MidavelChatHttpException("not_found${code?.let { "($it)" } ?: ""}")

    /** The request conflicts with the current state of the resource. */
    class Conflict(val code: String, val errorMessage: String?) :
        MidavelChatHttpException("conflict($code): ${errorMessage ?: "(no message)"}")

    /**
     * Rate-limited. [retryAfterSeconds] is the server-suggested wait in seconds, or `null` if none
     * was given.
     */
    class RateLimited(val retryAfterSeconds: Long?, val code: String? = null) :
        MidavelChatHttpException("rate_limited(retry_after=${retryAfterSeconds ?: "unset"})")

    /** Server-side failure. */
    class ServerError(val status: Int, val code: String?, val errorMessage: String?) :
        MidavelChatHttpException(
            "server_error($status${code?.let { "/$it" } ?: ""}): ${errorMessage ?: "(no message)"}",
        )

    /** Request failed client-side; [cause] carries the underlying error. */
    class Network(cause: Throwable) :
        MidavelChatHttpException(
            "network error: ${cause.message ?: cause::class.simpleName}",
            cause,
        )

    /**
     * An input failed validation.
     *
     * @property field Which input failed.
     * @property errorMessage Human-readable rejection reason.
     */
    class Validation(val field: String, val errorMessage: String) :
        MidavelChatHttpException("validation($field): $errorMessage")
}
