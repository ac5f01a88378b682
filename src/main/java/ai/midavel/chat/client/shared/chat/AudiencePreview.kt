package ai.midavel.chat.client.shared.chat

/**
 * Preview data for the status audience picker. [deviceCount] is the number of
 * devices the selected policy resolves to; [policyLabel] is the policy token
 * (`AllContacts` / `AllowList` / `BlockList`).
 */
data class AudiencePreview(
    val deviceCount: Int,
    val policyLabel: String,
)
