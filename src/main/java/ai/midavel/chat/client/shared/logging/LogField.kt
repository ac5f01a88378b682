package ai.midavel.chat.client.shared.logging

/**
 * Structured key/value metadata attached to a log entry.
 *
 * Two shapes:
 * - [Safe] : the value is logged verbatim.
 * - [Redacted] : the value is sensitive. The renderer logs instead
 *   the first 4 chars (none if the value has 4 or fewer) plus the
 *   length.
 */
sealed interface LogField {
    val key: String

    /**
     * Stringify the field for the final log line. Implementations
     * MUST NOT leak full sensitive values.
     */
    public fun renderForLog(): String

    data class Safe(
        override val key: String,
        val value: String,
    ) : LogField {
        override fun renderForLog(): String = value
    }

    data class Redacted(
        override val key: String,
        val raw: String,
    ) : LogField {
        override fun renderForLog(): String {
            // Values of 4 chars or fewer show no prefix, so a short value is never fully exposed:
            // "abcdef" renders "abcd***(len=6)", "abc" renders "***(len=3)".
            val peek = if (raw.length <= 4) "" else raw.take(4)
            return "$peek***(len=${raw.length})"
        }
    }
}
