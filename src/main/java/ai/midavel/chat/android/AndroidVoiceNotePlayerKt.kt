/*
 * Helpers that check whether a MIME content type is audio and map it to a file extension.
 */
@file:JvmName("AndroidVoiceNotePlayerKt")

package ai.midavel.chat.android

internal fun isAudioContentType(contentType: String): Boolean =
    contentType.trim().lowercase().startsWith("audio/")

/**
 * Case is ignored and parameters after ';' are dropped, so "Audio/MPEG; x=1" gives ".mp3"; unknown
 * types get ".audio".
 */
internal fun audioExtensionFor(contentType: String): String =
    when (contentType.lowercase().substringBefore(';').trim()) {
        "audio/aac" -> ".aac"
        "audio/m4a" -> ".m4a"
        "audio/mp4" -> ".m4a"
        "audio/mpeg" -> ".mp3"
        "audio/ogg" -> ".ogg"
        "audio/wav" -> ".wav"
        "audio/x-m4a" -> ".m4a"
        "audio/x-wav" -> ".wav"
        "audio/3gpp" -> ".3gp"
        else -> ".audio"
    }
