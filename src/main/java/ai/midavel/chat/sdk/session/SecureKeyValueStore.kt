package ai.midavel.chat.sdk.session

/**
 * String key-value storage kept secret by the platform; [SessionStore] keeps the session in it.
 */
interface SecureKeyValueStore {
    suspend fun get(key: String): String?
    suspend fun put(key: String, value: String)
    suspend fun remove(key: String)
}
