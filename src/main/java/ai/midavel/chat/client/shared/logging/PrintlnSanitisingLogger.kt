package ai.midavel.chat.client.shared.logging

/**
 * Println-based [SanitisingLogger] for the default path.
 *
 * Human-readable console output only. Entries below the minimum
 * level are dropped.
 *
 * Output format:
 *
 * ```
 * [LEVEL] message key=value key=value
 *   caused by ExceptionClassName   (minimum level above Debug)
 * <full stack trace>                (minimum level Debug)
 * ```
 *
 * No timestamps, no correlation IDs.
 */
internal class PrintlnSanitisingLogger(
    private val minLevel: LogLevel,
) : SanitisingLogger {
    override fun debug(
        message: String,
        fields: List<LogField>,
    ) {
        emit(LogLevel.Debug, message, throwable = null, fields)
    }

    override fun info(
        message: String,
        fields: List<LogField>,
    ) {
        emit(LogLevel.Info, message, throwable = null, fields)
    }

    override fun warn(
        message: String,
        fields: List<LogField>,
    ) {
        emit(LogLevel.Warn, message, throwable = null, fields)
    }

    override fun error(
        message: String,
        throwable: Throwable?,
        fields: List<LogField>,
    ) {
        emit(LogLevel.Error, message, throwable, fields)
    }

    private fun emit(
        level: LogLevel,
        message: String,
        throwable: Throwable?,
        fields: List<LogField>,
    ) {
        // Filtering depends on the declaration order of LogLevel, so reordering that enum changes
        // which entries are dropped.
        if (level.ordinal < minLevel.ordinal) return

        // The leading space is added only when fields exist, so a line without fields has no
        // trailing space.
        val rendered = renderFields(fields).let { if (it.isEmpty()) "" else " $it" }
        println("[${level.name.uppercase()}] $message$rendered")
        if (throwable != null) {
            // Gated on the logger's minimum level, not the entry's level. Any Error passed a
            // throwable under a Debug minimum prints the full trace, including the exception
            // message.
            if (minLevel == LogLevel.Debug) {
                println(throwable.stackTraceToString())
            } else {
                // Log the class name only, never the message.
                println("  caused by ${throwable::class.simpleName ?: "<unknown>"}")
            }
        }
    }
}
