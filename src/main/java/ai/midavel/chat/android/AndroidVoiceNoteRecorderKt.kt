package ai.midavel.chat.android

import java.util.Locale

/**
 * The audio media type used when the reported one is missing or unusable.
 */
private const val DEFAULT_ANDROID_VOICE_NOTE_CONTENT_TYPE = "audio/3gpp"

/**
 * Normalises the content type reported for a media-store result, falling back
 * to the default when it is empty, not an audio type, or malformed.
 */
internal fun sanitiseAudioContentType(value: String?): String {
  // A null value is handled like an empty one. Folding with Locale.ROOT turns "Audio/AMR" into
  // "audio/amr".
  val lowered = value.orEmpty().trim().lowercase(Locale.ROOT)
  if (lowered.isEmpty()) return DEFAULT_ANDROID_VOICE_NOTE_CONTENT_TYPE
  if (!lowered.startsWith("audio/")) return DEFAULT_ANDROID_VOICE_NOTE_CONTENT_TYPE
  // Reject spaces and control characters, parameters and wildcards.
  if (lowered.any { it <= ' ' || it == ';' || it == '*' }) {
    return DEFAULT_ANDROID_VOICE_NOTE_CONTENT_TYPE
  }
  return lowered
}
