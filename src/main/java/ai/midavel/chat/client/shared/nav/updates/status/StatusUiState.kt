package ai.midavel.chat.client.shared.nav.updates.status

/** Top-level status state — discriminated union for the loading / idle / error envelope. */
public sealed interface StatusUiState {
    /**
     * Idle means nothing is loading and there is no failure to show. Loading means a request is in
     * flight.
     */
    public data object Idle : StatusUiState
    public data object Loading : StatusUiState

    /**
     * Error envelope so the UI only has one failure case to render. [isRetryable] tells
     * whether a retry button makes sense. [resolvedDeviceCount] is optional extra context
     * about the audience the failure relates to.
     */
    public data class Error(
        public val message: String,
        public val isRetryable: Boolean,
        public val resolvedDeviceCount: Int? = null,
    ) : StatusUiState
}
