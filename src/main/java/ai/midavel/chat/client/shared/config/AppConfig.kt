package ai.midavel.chat.client.shared.config

/**
 * Already-validated, read-only container for environment configuration.
 *
 * Construction enforces the `AppConfig` invariants — gateway base URL uses
 * `https://` and realtime base URL uses `wss://` outside [AppEnvironment.Dev],
 * a non-blank User-Agent, and system trust roots in [AppEnvironment.Prod] —
 * so callers downstream of the builder do not need to re-check.
 */
public data class AppConfig(
    public val environment: AppEnvironment,
    public val gatewayBaseUrl: String,
    public val realtimeBaseUrl: String,
    public val userAgent: String,
    public val deviceLabel: String,
    public val isPrimaryDevice: Boolean,
    public val tlsTrustOverride: TlsTrustOverride = TlsTrustOverride.SystemRoots,
) {
    init {
        // Dev is exempt so a local gateway can be reached over plain http. Any other scheme fails
        // construction with IllegalArgumentException.
        require(gatewayBaseUrl.startsWith("https://") || environment == AppEnvironment.Dev) {
            "gatewayBaseUrl must be https outside Dev (was: $gatewayBaseUrl)"
        }
        // Dev may use plain WebSockets; Staging and Prod must use TLS for
        // the realtime origin.
        require(
            realtimeBaseUrl.startsWith("wss://") ||
                environment == AppEnvironment.Dev,
        ) {
            "realtimeBaseUrl must be wss outside Dev (was: $realtimeBaseUrl)"
        }
        // A whitespace-only value is rejected as well as an empty one.
        require(userAgent.isNotBlank()) { "userAgent is required" }
        // Only Prod rejects PinnedCertificates. Dev and Staging may carry the override.
        if (environment == AppEnvironment.Prod) {
            val isSystemRoots = tlsTrustOverride is TlsTrustOverride.SystemRoots
            require(isSystemRoots) {
                "PinnedCertificates trust override is forbidden in Prod startup"
            }
        }
    }

    public sealed interface TlsTrustOverride {
        public data object SystemRoots : TlsTrustOverride

        /**
         * Pinned PEM bundle supplied by the platform host. Not permitted in
         * [AppEnvironment.Prod].
         */
        public data class PinnedCertificates(
            public val pemBundle: String,
        ) : TlsTrustOverride
    }
}
