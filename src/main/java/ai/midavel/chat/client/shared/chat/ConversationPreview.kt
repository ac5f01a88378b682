package ai.midavel.chat.client.shared.chat

/**
 * Counts UTF-16 chars, since the check below uses String.length. A 100-char body keeps its first
 * 79 chars, drops trailing spaces and adds "…", so it ends up 80 chars or fewer.
 */
const val PREVIEW_MAX_CHARS = 80

/**
 * Derives the conversation-list preview for a message from its locally
 * decrypted body and its raw `kind` string.
 *
 * This is a free top-level function with no dependency on client state: the
 * caller decrypts, passes the text and kind here, and gets a
 * presentation-layer string back.
 *
 * `text` / `application` bodies become the preview themselves, with line
 * breaks turned into spaces and the result bounded to [PREVIEW_MAX_CHARS]
 * characters. `image` / `photo`, `document` and `voice_note` map to fixed
 * labels. Any other kind is returned with its first character upper-cased.
 *
 * Returns `null` when a text body is empty after trimming; the caller should
 * then leave [Conversation.lastMessagePreview] untouched rather than blanking
 * a real preview out.
 */
fun previewFor(plaintext: String, kind: String): String? =
    when (kind.trim().lowercase()) {
        "text", "application" -> {
            // Turn '\n' and '\r' into spaces, trim, then cut to PREVIEW_MAX_CHARS
            // with a trailing ellipsis when the body is longer.
            val collapsed = plaintext.replace('\n', ' ').replace('\r', ' ').trim()
            when {
                // A blank or line-break-only body gives null, so the caller keeps the existing
                // preview.
                collapsed.isEmpty() -> null
                // A body of exactly 80 chars passes through with no ellipsis.
                collapsed.length <= PREVIEW_MAX_CHARS -> collapsed
                else -> collapsed.take(PREVIEW_MAX_CHARS - 1).trimEnd() + "…"
            }
        }
        "image", "photo" -> "Photo"
        "document" -> "Document"
        "voice_note" -> "Voice note"
        else ->
            // A kind the preview logic doesn't recognize: show the kind word
            // itself with its first character capitalized, never the body.
            kind.replaceFirstChar { it.uppercase() }
    }
