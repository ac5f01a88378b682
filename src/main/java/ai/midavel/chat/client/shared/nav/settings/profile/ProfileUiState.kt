package ai.midavel.chat.client.shared.nav.settings.profile

sealed interface ProfileUiState {
    /**
     * Held until userId and deviceId are known, since Ready requires both.
     */
    data object Loading : ProfileUiState

    /**
     * @property userId the account id.
     * @property deviceId this device's own id.
     * @property displayName the account's display name; null if none is known.
     * @property primaryDeviceId the account's primary device id; null if unknown.
     * @property deletionRequestedAtMs non-null while an account deletion is
     *   pending.
     */
    data class Ready(
        val userId: String,
        val deviceId: String,
        val displayName: String?,
        val primaryDeviceId: String?,
        val deletionRequestedAtMs: Long? = null,
    ) : ProfileUiState

    /**
     * isRetryable separates errors worth retrying from final ones.
     */
    data class Error(val message: String, val isRetryable: Boolean) : ProfileUiState
}
