package ai.midavel.chat.client.shared.nav.updates.status

import ai.midavel.chat.client.shared.chat.AudiencePreview
import ai.midavel.chat.sdk.status.dto.StatusPost

import kotlinx.coroutines.flow.StateFlow

/** MVI component for the status timeline + compose sheet. */
public interface StatusComponent {
    /** Cached own + federated posts for the local device. */
    public val posts: StateFlow<List<StatusPost>>

    /** Top-level status (Loading / Idle / Error). */
    public val state: StateFlow<StatusUiState>

    /** Current viewers sheet state. */
    public val viewers: StateFlow<ViewersUiState>

    /**
     * Local device-id of the current session (= the owner side).
     *
     * Exposed so the UI can classify posts as own vs federated without
     * parsing the posts list itself.
     */
    public val selfUserId: StateFlow<String?>

    /** Publish a new status with the given [content] and [audience] policy. */
    public suspend fun publish(content: String, audience: AudiencePolicy)

    /** Re-fetch the inbox from the homeserver. */
    public suspend fun refreshInbox()

    /** Delete the owner's own status [statusId]. */
    public suspend fun delete(statusId: String)

    /** Open the viewers sheet and load [statusId]'s viewers. */
    public suspend fun loadViewers(statusId: String)

    /** Close the viewers sheet. */
    public fun closeViewers()

    /** Project the audience preview for [policy]; null when it can't be resolved. */
    public suspend fun previewAudience(policy: AudiencePolicy): AudiencePreview?
}
