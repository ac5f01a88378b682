/*
 * Turns a URI string into a DeepLink to one conversation, or null when parsing, scheme, host, path
 * shape or id checks fail.
 */
package ai.midavel.chat.client.shared.nav

import io.ktor.http.URLBuilder

/**
 * Parses `midavel-chat://chat/conversations/{id}` URIs.
 *
 * The id segment is length-bounded and character-allowlisted.
 */
data class DeepLink(val target: Target) {
    sealed interface Target {
        data class Conversation(val conversationId: String) : Target
    }

    companion object {
        private const val SCHEME = "midavel-chat"
        private const val HOST = "chat"
        private const val PATH_SEGMENT_CONVERSATIONS = "conversations"
        private const val MAX_CONVERSATION_ID_LEN = 128
        private val CONVERSATION_ID_REGEX = Regex("^[A-Za-z0-9_:-]{1,$MAX_CONVERSATION_ID_LEN}$")

        fun parse(uri: String): DeepLink? {
            val url = try {
                URLBuilder(uri).build()
            } catch (e: Throwable) {
                // Any throw from URLBuilder, including malformed input, becomes null instead of
                // propagating.
                return null
            }
            if (url.protocol.name != SCHEME) return null
            if (url.host != HOST) return null
            // Empty segments are dropped, so a trailing slash after the id still yields two
            // segments.
            val segments = url.segments.filter { it.isNotEmpty() }
            if (segments.size != 2) return null
            if (segments[0] != PATH_SEGMENT_CONVERSATIONS) return null
            val cid = segments[1]
            // The id must be 1 to 128 letters, digits, underscores, colons or hyphens; "a b"
            // fails.
            if (cid.isBlank() || !CONVERSATION_ID_REGEX.matches(cid)) return null
            return DeepLink(Target.Conversation(cid))
        }
    }
}
