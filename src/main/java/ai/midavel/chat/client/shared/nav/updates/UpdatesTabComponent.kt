package ai.midavel.chat.client.shared.nav.updates

import ai.midavel.chat.client.shared.nav.updates.status.StatusComponent

/**
 * Composite component for the Updates bottom-tab.
 * Owns the [statusComponent] child eagerly; the other surfaces are placeholders.
 */
public interface UpdatesTabComponent {
    /** Status timeline + compose sheet. Owns the publish/inbox/viewers surface. */
    public val statusComponent: StatusComponent

    /** Placeholder for the social-manager surface. */
    public val socialManager: SocialManagerComponent

    /** Placeholder for the streams surface. */
    public val streams: StreamsComponent
}
