/*
 * Animates the list back to index zero, suspending until the scroll ends.
 */
package ai.midavel.chat.client.shared.ui.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToFirstItem(state: LazyListState) {
    state.animateScrollToItem(0)
}
