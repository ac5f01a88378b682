package ai.midavel.chat.android

internal fun safeMimeType(contentType: String): String {
    val normalized = contentType.trim()
    // Any parameter, space or control character rejects the value, so "text/plain; charset=utf-8"
    // becomes "application/octet-stream".
    if (normalized.isEmpty() || normalized.any { it.code <= 32 || it == ';' }) {
        return "application/octet-stream"
    }
    return normalized
}

internal fun defaultFileName(contentType: String): String =
    "midavel-attachment${extensionFor(contentType)}"

/**
 * Parameters are dropped before matching, and unknown types get ".bin".
 */
internal fun extensionFor(contentType: String): String =
    when (contentType.lowercase().substringBefore(';').trim()) {
        "application/pdf" -> ".pdf"
        "image/gif" -> ".gif"
        "image/jpeg" -> ".jpg"
        "image/png" -> ".png"
        "image/webp" -> ".webp"
        "text/plain" -> ".txt"
        else -> ".bin"
    }
