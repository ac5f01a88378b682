package ai.midavel.chat.client.shared.logging

import ai.midavel.chat.client.shared.config.AppEnvironment

/**
 * The central egress for all diagnostic logging.
 *
 * Sanitisation rules:
 *
 * 1. Every variable argument is wrapped in a [LogField].
 * 2. Sensitive fields are [LogField.Redacted]; safe ones are
 *    [LogField.Safe]. The Prod minimum level is `Warn`; Dev and
 *    Staging log from `Debug`.
 * 3. Stack traces are logged only when the minimum level is Debug.
 *
 * The interface has no static / global state. Each top-level
 * component takes a `SanitisingLogger`.
 */
interface SanitisingLogger {
    /**
     * Every method defaults to no fields, so a call with no fields writes just the message.
     */
    fun debug(
        message: String,
        fields: List<LogField> = emptyList(),
    )

    fun info(
        message: String,
        fields: List<LogField> = emptyList(),
    )

    fun warn(
        message: String,
        fields: List<LogField> = emptyList(),
    )

    fun error(
        message: String,
        throwable: Throwable? = null,
        fields: List<LogField> = emptyList(),
    )

    companion object {
        /**
         * The default logger — println-backed. Human-readable
         * console output only.
         */
        fun default(env: AppEnvironment): SanitisingLogger =
            PrintlnSanitisingLogger(
                minLevel =
                    when (env) {
                        AppEnvironment.Dev -> LogLevel.Debug
                        AppEnvironment.Staging -> LogLevel.Debug
                        // Under Warn, debug and info calls are dropped and errors show only the
                        // exception class name.
                        AppEnvironment.Prod -> LogLevel.Warn
                    },
            )
    }
}

/** Render a list of [LogField] into a single space-separated string. */
internal fun renderFields(fields: List<LogField>): String =
    if (fields.isEmpty()) {
        ""
    } else {
        // Keys are printed verbatim; only values pass through renderForLog, so a sensitive value
        // must go in a Redacted field, never in a key or the message.
        fields.joinToString(separator = " ") { field -> "${field.key}=${field.renderForLog()}" }
    }
