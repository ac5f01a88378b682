/*
 * Call media type, with the string form each kind uses on the wire.
 */
package ai.midavel.chat.client.shared.calling

enum class CallKind(val wire: String) {
    VOICE("voice"),
    VIDEO("video"),
    ;

    companion object {
        /**
         * Matching ignores case, so "VIDEO" gives VIDEO; any other value, including "audio" or an
         * empty string, falls back to VOICE.
         */
        fun fromWire(value: String): CallKind =
            when (value.lowercase()) {
                "video" -> VIDEO
                else -> VOICE
            }
    }
}
