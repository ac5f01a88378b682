package ai.midavel.chat.sdk.media.dto

/** Wire strings for the media kinds. */
internal object MediaKindStrings {
  /**
   * Renaming these values changes the wire format; code keeps using the same constants.
   */
  const val IMAGE = "image"
  const val VIDEO = "video"
  const val DOCUMENT = "document"
  const val VOICE_NOTE = "voice_note"
}
