/*
 * Checks that SessionStore keeps a session across new instances over the same secure preferences,
 * forgets it on clear, and drops an entry it cannot decode.
 */
package ai.midavel.chat.sdk.session

import ai.midavel.chat.client.shared.storage.SecureKeyValueStoreAdapter
import ai.midavel.chat.client.shared.storage.SharedPreferencesSecureStore
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val secureStore = SharedPreferencesSecureStore(ApplicationProvider.getApplicationContext())

    /**
     * Each call builds a new store over the same preferences, which stands for an app restart.
     */
    private fun newStore() = SessionStore(SecureKeyValueStoreAdapter(secureStore))

    @Test
    fun sessionSurvivesRestartAndSignOutForgetsIt() = runBlocking {
        val snapshot = SessionSnapshot("token", "token-id", "user-1", "device-1", 1_000L, 2_000L)
        newStore().persist(snapshot)
        val reloaded = newStore()
        assertEquals(snapshot, reloaded.load())
        reloaded.clear()
        assertNull(newStore().load())
    }

    @Test
    fun undecodableEntryIsDropped() = runBlocking {
        // Writes text that is not JSON under the key the store reads.
        secureStore.put("midavel.session.v1.current", "{not json")
        assertNull(newStore().load())
        // Loading an undecodable entry also deletes it from the underlying store.
        assertNull(secureStore.get("midavel.session.v1.current"))
    }
}
