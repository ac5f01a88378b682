package ai.midavel.chat.client.shared.chat

import ai.midavel.chat.client.shared.nav.updates.status.AudiencePolicy

/**
 * Resolves an [AudiencePolicy] to the concrete set of recipient `deviceId`s.
 *
 * ### Contract
 *  - [AudiencePolicy.AllContacts]: every directory-resolved `deviceId` of every
 *    peer in the roster, excluding the caller's own device.
 *  - [AudiencePolicy.AllowList]: the policy's `deviceIds`, minus the
 *    self `deviceId`. No directory lookup — the caller chose the set.
 *  - [AudiencePolicy.BlockList]: the `AllContacts` result minus the excluded devices.
 *
 * ### Self-exclusion
 * The resolver strips the `excludeSelf` device id from the returned set.
 */
interface AudiencePolicyResolver {
    /**
     * Resolve [policy] to a de-duplicated list of recipient `deviceId`s.
     * [excludeSelf] is the `deviceId` to strip from the result (the caller's own
     * device); pass `null` to include self.
     */
    suspend fun resolve(
        policy: AudiencePolicy,
        excludeSelf: String?,
    ): List<String>

    /**
     * Preview helper that returns the device count and policy label for [policy].
     * Does not return the `deviceId`s themselves.
     */
    suspend fun previewAudience(
        policy: AudiencePolicy,
        excludeSelf: String?,
    ): AudiencePreview
}
