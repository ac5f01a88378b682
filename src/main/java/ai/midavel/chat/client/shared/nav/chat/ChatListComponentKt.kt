@file:JvmName("ChatListComponentKt")

package ai.midavel.chat.client.shared.nav.chat

import ai.midavel.chat.client.shared.chat.model.Conversation

/**
 * Pure search-filter helper. Returns the list unchanged when
 * [query] is empty (after trim); otherwise filters [conversations]
 * down to those whose title, peer user id, or last-message preview
 * contains the trimmed query (case-insensitive).
 */
internal fun applySearchFilter(
    conversations: List<Conversation>,
    query: String,
): List<Conversation> {
    // The query is trimmed before lowercasing, so a whitespace-only query counts as empty.
    // Example: "  Bob " becomes "bob" and matches the title "Bobby".
    val needle = query.trim().lowercase()
    // An empty query returns the same list instance, not a copy.
    if (needle.isEmpty()) return conversations
    return conversations.filter { c ->
        // Null fields never match.
        sequenceOf(
            c.title,
            c.peerUserId,
            c.lastMessagePreview,
        ).any { field -> field?.lowercase()?.contains(needle) == true }
    }
}

/**
 * Pure recency sort. Returns a new list sorted most-recently-active
 * first; conversations with a null `lastMessageAtMs` (no message yet)
 * sort as 0 and tie-break by id ascending so the ordering is fully
 * deterministic.
 */
internal fun applyRecencySort(
    conversations: List<Conversation>,
): List<Conversation> {
    // An empty or single-element list is returned as the same instance.
    if (conversations.size <= 1) return conversations
    // Comparator<Conversation>: descending by lastMessageAtMs (newer
    // first), ascending by id on tie. Null sorts as 0.
    val byRecency = compareByDescending<Conversation> {
        // Example: ids b@500, x@null, a@500 sort to a, b, x. The two 500s tie and fall back to id,
        // and the null counts as 0.
        it.lastMessageAtMs ?: 0L
    }.thenBy { it.id }
    return conversations.sortedWith(byRecency)
}

/**
 * Reorder so pinned rows surface above unpinned rows. Stable: pinned
 * rows preserve their relative order, unpinned rows preserve theirs.
 * No-op when zero rows are pinned.
 */
internal fun applyPinnedFirstOrder(
    conversations: List<Conversation>,
): List<Conversation> {
    // When nothing is pinned, the same instance is returned without partitioning.
    if (conversations.none { it.pinned }) return conversations
    val (pinned, unpinned) = conversations.partition { it.pinned }
    // Example: [A, P1, B, P2] becomes [P1, P2, A, B].
    return pinned + unpinned
}
