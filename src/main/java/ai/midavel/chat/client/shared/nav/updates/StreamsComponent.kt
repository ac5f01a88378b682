package ai.midavel.chat.client.shared.nav.updates

/**
 * Placeholder for the future streams surface.
 */
public interface StreamsComponent {
    /** Text shown while the surface is still a stub. */
    public val placeholder: String
}
