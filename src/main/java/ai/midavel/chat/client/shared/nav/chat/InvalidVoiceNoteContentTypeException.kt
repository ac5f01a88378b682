package ai.midavel.chat.client.shared.nav.chat

/** Thrown when a content type is not a valid voice-note audio type. */
internal class InvalidVoiceNoteContentTypeException : IllegalArgumentException()
