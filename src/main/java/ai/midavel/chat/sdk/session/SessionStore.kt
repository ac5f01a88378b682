/*
 * Keeps the current session snapshot in a secure key-value store as JSON and mirrors it in a
 * StateFlow for observers. Load, persist and clear each hold one mutex, so the stored entry and
 * the cached value change together; current and snapshots read the cache without locking and see
 * null until load or persist has run.
 */
package ai.midavel.chat.sdk.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class SessionStore(
    private val secureStore: SecureKeyValueStore,
    private val json: Json = Json {
        /**
         * Stored entries carrying fields the snapshot type lacks still decode.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) {
    private val mutex = Mutex()
    private val state = MutableStateFlow<SessionSnapshot?>(null)

    fun snapshots(): StateFlow<SessionSnapshot?> = state.asStateFlow()

    fun current(): SessionSnapshot? = state.value

    suspend fun load(): SessionSnapshot? = mutex.withLock {
        // Nothing stored: the cached state is left untouched.
        val raw = secureStore.get(KEY_CURRENT) ?: return@withLock null
        val snapshot = raw.let {
            runCatching { json.decodeFromString(SessionSnapshot.serializer(), it) }
                .getOrElse {
                    // An entry that no longer decodes is dropped.
                    secureStore.remove(KEY_CURRENT)
                    null
                }
        }
        // A dropped entry also resets the cache to null.
        state.value = snapshot
        snapshot
    }

    suspend fun persist(snapshot: SessionSnapshot) = mutex.withLock {
        // The store is written first, so if put throws, the cached value stays as it was.
        secureStore.put(KEY_CURRENT, json.encodeToString(SessionSnapshot.serializer(), snapshot))
        state.value = snapshot
    }

    suspend fun clear() = mutex.withLock {
        secureStore.remove(KEY_CURRENT)
        state.value = null
    }

    private companion object {
        const val KEY_CURRENT = "midavel.session.v1.current"
    }
}
