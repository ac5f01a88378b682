package ai.midavel.chat.crypto.mls

/**
 * A placeholder object standing in for a pointer.
 */
object NoPointer
