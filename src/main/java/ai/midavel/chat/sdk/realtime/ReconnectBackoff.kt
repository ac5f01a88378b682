package ai.midavel.chat.sdk.realtime

/**
 * How long [RealtimeClient] waits before reconnect attempt `attempt` (0 = the first retry).
 */
fun interface ReconnectBackoff {
    fun nextDelayMs(attempt: Int): Long

    companion object {
        /** Doubles from 500 ms up to 30 s. */
        val Default = ReconnectBackoff { attempt -> (500L shl attempt.coerceIn(0, 6)).coerceAtMost(30_000L) }
    }
}
