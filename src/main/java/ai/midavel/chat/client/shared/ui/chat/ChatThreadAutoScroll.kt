package ai.midavel.chat.client.shared.ui.chat

/**
 * Whether to scroll to the newest message after the list grew: only when the first visible item is
 * index 0 and it is not scrolled at all (offset 0).
 */
fun shouldAutoScrollToBottom(
    prevSize: Int,
    newSize: Int,
    firstVisibleIndex: Int,
    firstVisibleScrollOffsetPx: Int,
): Boolean {
    // A list that did not grow, for example one that shrank after a deletion, never scrolls.
    if (newSize <= prevSize) return false
    if (firstVisibleIndex != 0) return false
    // Any offset means the user has scrolled away from the first item.
    if (firstVisibleScrollOffsetPx != 0) return false
    return true
}
