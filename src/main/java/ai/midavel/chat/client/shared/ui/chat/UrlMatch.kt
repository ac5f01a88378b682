/*
 * A matched URL and its span, whose length is endExclusive minus start.
 */
package ai.midavel.chat.client.shared.ui.chat

internal data class UrlMatch(
    val url: String,
    val start: Int,
    val endExclusive: Int,
)
