package ai.midavel.chat.client.shared.crypto

import ai.midavel.chat.sdk.crypto.MlsDeviceRef

/**
 * Resolves the authenticated user's currently-active MLS [MlsDeviceRef].
 */
public interface SessionDeviceProvider {
    /**
     * Single-shot lookup of the current authenticated session's
     * MLS device; null when there is no session or no persisted device.
     */
    public suspend fun current(): MlsDeviceRef?

    /**
     * Drop any cached state so the next [current] resolves afresh.
     */
    public suspend fun invalidate()
}
