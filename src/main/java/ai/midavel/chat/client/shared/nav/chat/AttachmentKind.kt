package ai.midavel.chat.client.shared.nav.chat

/**
 * The kinds of attachment that can be picked.
 */
public enum class AttachmentKind {
    /** A photo from the library. */
    Photo,

    /** Any file. */
    Document,

    /** A camera capture. */
    Camera,
}
