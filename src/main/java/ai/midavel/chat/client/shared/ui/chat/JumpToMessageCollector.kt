/*
 * Turns a flow of message ids into jumps on the chat list. Each id is looked up in the current row
 * snapshot and dropped if absent; otherwise the list scrolls first, then the highlight is set and
 * a launched timer clears it.
 */
package ai.midavel.chat.client.shared.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Scrolls to each emitted message id and briefly highlights it; [pulseJob] is cancelled and replaced on each emission. */
internal class JumpToMessageCollector(
    private val rowsForJumpLookup: MutableState<List<ChatThreadRow>>,
    private val messageListState: LazyListState,
    private val scope: CoroutineScope,
    private val pulseJob: MutableState<Job?>,
    private val pulseHighlightMessageId: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val targetId = value
        val lazyIndex = lazyListIndexForMessage(targetId, rowsForJumpLookup.value) ?: return
        // Suspends until the animation ends, so the highlight waits for the scroll.
        messageListState.animateScrollToItem(lazyIndex)
        pulseJob.value?.cancel()
        pulseHighlightMessageId.value = targetId
        pulseJob.value = scope.launch {
            delay(PULSE_HIGHLIGHT_DURATION_MS)
            // Skips clearing if another id was highlighted in the meantime.
            if (pulseHighlightMessageId.value == targetId) {
                pulseHighlightMessageId.value = null
            }
        }
    }
}
