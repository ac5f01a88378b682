package ai.midavel.chat.client.shared.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock

const val LIVE_NOW_DEFAULT_INTERVAL_MS: Long = 60_000L

/**
 * Current [Clock.System] epoch ms, refreshed on a fixed cadence so relative labels stay fresh.
 * Uses [kotlinx.coroutines.delay] in a [produceState] loop (not wall-clock ticking).
 */
@Composable
fun rememberLiveNowMs(intervalMs: Long = LIVE_NOW_DEFAULT_INTERVAL_MS): State<Long> =
    produceState(initialValue = Clock.System.now().toEpochMilliseconds()) {
        while (true) {
            // Delay comes first since the initial value is already current; cancellation on
            // leaving composition ends the loop.
            delay(intervalMs)
            value = Clock.System.now().toEpochMilliseconds()
        }
    }
