package ai.midavel.chat.client.shared.platform

import ai.midavel.chat.client.shared.logging.LogField
import ai.midavel.chat.client.shared.logging.SanitisingLogger
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Fallback [UrlOpener] that never opens anything. Returns `false` for
 * every URL so callers can distinguish "platform did not handle" from
 * a successful open; never throws.
 *
 * The first call logs a `urlopener_noop_called` warning via the
 * injected [SanitisingLogger] so an un-wired binding is visible. The
 * [alreadyWarned] guard keeps repeated taps from flooding the log.
 */
class NoopUrlOpener(
    private val logger: SanitisingLogger,
) : UrlOpener {
    /**
     * Used as an atomic flag, not observed as a flow; it is per instance, so each new
     * NoopUrlOpener warns again.
     */
    private val alreadyWarned = MutableStateFlow(false)

    override suspend fun openUrl(url: String): Boolean {
        // compareAndSet flips false to true for exactly one caller, so concurrent first taps still
        // log a single warning.
        if (alreadyWarned.compareAndSet(expect = false, update = true)) {
            // Warn once per instance.
            logger.warn(
                "UrlOpener noop binding consumed — URL tap is silently disabled. " +
                    "Wire a real platform UrlOpener via Koin DI (UrlOpenerFactory.create()) to enable bubble link taps.",
                listOf(LogField.Safe("event", "urlopener_noop_called")),
            )
        }
        // Return false to indicate "no handler" — callers distinguish
        // this from a successful open without crashing.
        return false
    }
}
