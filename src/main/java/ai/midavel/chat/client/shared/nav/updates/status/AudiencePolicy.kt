package ai.midavel.chat.client.shared.nav.updates.status

/** Audience policy picked by the user in the composer. */
public sealed interface AudiencePolicy {
    /** All contacts. */
    public data object AllContacts : AudiencePolicy

    /** Only the listed device-ids receive the status. */
    public data class AllowList(val deviceIds: List<String>) : AudiencePolicy

    /** Every contact except the listed device-ids. */
    public data class BlockList(val excludedDeviceIds: List<String>) : AudiencePolicy
}
