package ai.midavel.chat.client.shared.crypto

import ai.midavel.chat.sdk.crypto.MlsDeviceRef
import ai.midavel.chat.sdk.session.SessionStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Concrete [SessionDeviceProvider] backed by the
 * [SessionStore] + [PersistedDeviceStore] pair.
 *
 * On the first `current()` miss the provider reads the current
 * session snapshot and the persisted signing material for its device
 * and hands them to [restoreMlsDeviceRefFromPersistedBytes]; the
 * resulting [MlsDeviceRef] is cached so subsequent calls pay no
 * restore cost. The cache is cleared by [invalidate].
 *
 * Concurrency: every cache read / cache write / cache invalidate is
 * serialised through a single [Mutex], so concurrent callers perform
 * at most one restoration.
 *
 * `current()` returns `null` when there is no session snapshot or no
 * persisted material. Failures from the restore step propagate to the
 * caller.
 */
public class DefaultSessionDeviceProvider(
    private val sessionStore: SessionStore,
    private val persistedDeviceStore: PersistedDeviceStore,
) : SessionDeviceProvider {
    private var cached: MlsDeviceRef? = null
    private val mutex: Mutex = Mutex()

    /**
     * Restoration runs while the mutex is held, so a waiting caller gets the cached ref instead of
     * restoring again. A null result is not cached, so the next call retries.
     */
    override suspend fun current(): MlsDeviceRef? = mutex.withLock {
        val existing = cached
        if (existing != null) return@withLock existing
        val snapshot = sessionStore.current() ?: return@withLock null
        val persisted = persistedDeviceStore.load(snapshot.deviceId) ?: return@withLock null
        val ref = restoreMlsDeviceRefFromPersistedBytes(
            snapshot.userId,
            persisted,
        )
        // Set only after restore returns, so a throwing restore leaves the cache empty.
        cached = ref
        ref
    }

    /**
     * Because this locks, an invalidate issued during a restore waits, then clears the fresh ref.
     */
    override suspend fun invalidate() {
        mutex.withLock {
            cached = null
        }
    }
}
