package ai.midavel.chat.client.shared.nav.updates

/**
 * Placeholder for the future social-manager surface.
 */
public interface SocialManagerComponent {
    /** Text shown while the surface is still a stub. */
    public val placeholder: String
}
