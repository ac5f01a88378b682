package ai.midavel.chat.client.shared.storage

/**
 * The platform's secret key-value storage. Sessions, device keys and preferences are kept in it.
 */
interface SecureStore {
    suspend fun get(key: String): String?
    suspend fun put(key: String, value: String)
    suspend fun remove(key: String)
}
