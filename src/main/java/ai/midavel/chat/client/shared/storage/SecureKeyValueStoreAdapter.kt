package ai.midavel.chat.client.shared.storage

import ai.midavel.chat.sdk.session.SecureKeyValueStore

/**
 * Hands the app's [SecureStore] to the SDK, which knows only [SecureKeyValueStore].
 */
class SecureKeyValueStoreAdapter(
    private val store: SecureStore,
) : SecureKeyValueStore {
    override suspend fun get(key: String): String? = store.get(key)

    override suspend fun put(key: String, value: String) = store.put(key, value)

    override suspend fun remove(key: String) = store.remove(key)
}
