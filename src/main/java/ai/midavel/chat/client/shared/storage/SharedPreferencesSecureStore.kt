package ai.midavel.chat.client.shared.storage

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android [SecureStore]: the app's private SharedPreferences file, readable by this app only.
 */
class SharedPreferencesSecureStore(context: Context) : SecureStore {
    private val prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override suspend fun get(key: String): String? = withContext(Dispatchers.IO) { prefs.getString(key, null) }

    // commit, not apply: callers such as SessionStore rely on the value being stored on return.
    override suspend fun put(key: String, value: String) {
        withContext(Dispatchers.IO) { prefs.edit().putString(key, value).commit() }
    }

    override suspend fun remove(key: String) {
        withContext(Dispatchers.IO) { prefs.edit().remove(key).commit() }
    }

    private companion object {
        const val FILE_NAME = "midavel.secure"
    }
}
